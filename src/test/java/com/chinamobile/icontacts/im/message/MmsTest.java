/*
 * Robolectric tests that drive the message screens end to end: media rows are written into the
 * phone's content store, the compose screen or a thread picks them through a faked picker result,
 * and the send goes to the test MMSC over the shadowed MMS connection. The tests then check what
 * the MMSC took and the `msg_box` of each stored MMS, then the toasts, thumbnails and detail
 * slides the app shows. `MmsConnectionShadow` state is shared across tests, so it is cleared
 * before each one. Each test then waits for the connection to go down before the next begins.
 * `mCompose` is set by `openCompose` or by the shared-intent test, and the send helpers read it.
 */
package com.chinamobile.icontacts.im.message;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;

import device.MmsConnectionShadow;
import server.MmscServer;

/**
 * J12: an MMS with a picture, a video or a sound, picked from the phone's media or shared by
 * another app, sent through the MMSC over the phone's MMS connection; its thumbnail in the thread
 * and its slides in the detail screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MmsConnectionShadow.class)
public class MmsTest {

	/**
	 * Recipient used by every test; it is compared against the MMSC's `to` list and against the
	 * SMS destination.
	 */
	private static final String NUMBER = "13800138000";

	/**
	 * Compose screen under test; `sendAndOpenThread` clicks send on it, so `openCompose` or an
	 * explicit assignment must run first.
	 */
	private ComposeMessageActivity mCompose;

	@Before
	public void phoneStarts() {
		// Resets the shadow's counters and state so `connections()` counts only this test's sends.
		MmsConnectionShadow.clear();
	}

	/**
	 * The app's send thread hears the MMSC's answer and ends the connection before the phone
	 * goes: its status broadcast must not reach the next test's phone while that one starts.
	 */
	@After
	public void sendEnds() throws Exception {
		// Blocks until the send thread has taken the connection down, so no late status broadcast
		// lands in the next test.
		Phone.waitUntil("the MMS connection's end", () -> !MmsConnectionShadow.isUp());
	}

	/** A picture in the phone's gallery, as the camera app stores one; returns its item. */
	private static Uri addPicture(String name, int width, int height, int color) throws Exception {
		// Fills a bitmap of one colour and saves it as a JPEG at quality 90, so later pixel checks
		// allow some drift from the pure colour.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		return addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, "image/jpeg", jpeg.toByteArray());
	}

	/** A media item (its row, then its bytes) written as the phone's own apps write one. */
	private static Uri addMedia(Uri collection, String name, String type, byte[] data) throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		v.put(MediaStore.MediaColumns.MIME_TYPE, type);
		// The row is inserted first so that the content store hands back an item URI, and the
		// bytes are then streamed into that item.
		Uri uri = Phone.resolver().insert(collection, v);
		try (OutputStream out = Phone.resolver().openOutputStream(uri)) {
			out.write(data);
		}
		return uri;
	}

	/**
	 * Reads an item back through the resolver, so assertions compare the MMS part with exactly
	 * what the store holds.
	 */
	private static byte[] bytesOf(Uri uri) throws Exception {
		try (java.io.InputStream in = Phone.resolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}

	/** Bytes that stand for a recording or a film (the app does not look into them). */
	private static byte[] media(int size) {
		// Deterministic filler: byte i is i*31 cut to 8 bits, e.g. i = 9 gives 279, stored as 23,
		// so two calls with the same size give equal arrays for `assertArrayEquals`.
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i * 31);
		}
		return data;
	}

	/** The messages tab, its "new message" button, and a typed recipient. */
	private void openCompose(String number) throws Exception {
		// Leaves `mCompose` open with one recipient typed and no attachment yet.
		mCompose = newMessage();
		addRecipient(mCompose, number);
	}

	/** Opens the attachment row and taps one of its buttons; the picker answers with its result. */
	private static Intent attach(Activity screen, int button, Intent result) {
		// The attachment row is hidden until this button is tapped, hence the visibility check
		// before the picker button is clicked.
		click(screen, R.id.message_img_face_input);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.MMS_option).getVisibility());
		screen.findViewById(button).performClick();
		// Takes the picker intent the app started; a null here means the button started no
		// activity for result.
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertNotNull(pick);
		// Feeds back `RESULT_OK` with the caller's intent, playing the part of the gallery, sound
		// picker or camera.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, result);
		// Runs queued main-thread work so the attachment view and its toast exist before the
		// caller asserts; the picker intent is returned so the caller can check its action and
		// type.
		ShadowLooper.idleMainLooper();
		return pick.intent;
	}

	/** Sends, and opens the thread that the one-recipient send goes on to. */
	private MessageListActivity sendAndOpenThread() throws Exception {
		// The thread reached after the send is also where the group send in
		// `oneMmsGoesToAGroupAndItsThreadOpens` lands.
		click(mCompose, R.id.message_btn_send_msg);
		return threadAfterTheSend(mCompose);
	}

	/** The one MMS that the MMSC takes. */
	private static MmscServer.Mms takenMms() throws Exception {
		// Waits for exactly one received MMS; tests that send a second message wait on the count
		// themselves instead.
		Phone.waitUntil("the MMSC takes the message", () -> MmscServer.received().size() == 1);
		return MmscServer.received().get(0);
	}

	/** The message boxes of the MMS in the phone's store, oldest first. */
	private static List<Integer> storedMmsBoxes() {
		List<Integer> boxes = new ArrayList<Integer>();
		// Only `msg_box` is read, ordered by `_id`, so the list holds one box per stored MMS in
		// insertion order.
		Cursor c = Phone.resolver().query(Telephony.Mms.CONTENT_URI, new String[] { "msg_box" }, null, null, "_id");
		try {
			while (c.moveToNext()) {
				boxes.add(c.getInt(0));
			}
		} finally {
			// Closed in `finally` so an assertion error inside the loop does not leak the cursor.
			c.close();
		}
		return boxes;
	}

	/** Which attachment views the editor shows (image, video, audio). */
	private static String attachmentShown(Activity screen) {
		StringBuilder out = new StringBuilder();
		// Each name is appended when its view exists and is shown; none gives "", and two shown
		// views would run together such as "imagevideo".
		int[] ids = { R.id.image_attachment_view, R.id.video_attachment_view, R.id.audio_attachment_view };
		String[] names = { "image", "video", "audio" };
		for (int i = 0; i < ids.length; i++) {
			View view = screen.findViewById(ids[i]);
			if (view != null && view.isShown()) {
				out.append(names[i]);
			}
		}
		return out.toString();
	}

	@Test
	public void pictureGoesThroughTheMmscAndShowsInTheThreadAndItsDetail() throws Exception {
		Uri picture = addPicture("beach.jpg", 640, 480, Color.BLUE);
		openCompose(NUMBER);
		Intent pick = attach(mCompose, R.id.picture, new Intent().setData(picture));
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		assertEquals("image", attachmentShown(mCompose));
		// The conversion toast appears because adding the picture turns the draft into an MMS.
		assertEquals("正在转换成彩信！", ShadowToast.getTextOfLatestToast());
		type(mCompose, R.id.message_edit_msg_input, "看海");
		MessageListActivity thread = sendAndOpenThread();

		MmscServer.Mms mms = takenMms();
		assertEquals(Arrays.asList(NUMBER), mms.to);
		// Two parts: the picture and the typed text; `part` finds a part by content-type prefix.
		assertEquals(2, mms.parts.size());
		assertEquals("image/jpeg", mms.part("image/").contentType);
		assertEquals("beach.jpg", mms.part("image/").location);
		// The sent bytes must equal the stored JPEG, so the 640x480 picture, far under the send
		// size, goes unaltered.
		assertArrayEquals(bytesOf(picture), mms.part("image/").data);
		assertEquals("看海", mms.part("text/plain").text());
		// the MMSC's confirmation moves it to the sent box; the MMS connection is ended
		Phone.waitUntil("the MMSC's confirmation", () -> storedMmsBoxes().equals(Arrays.asList(Telephony.Mms.MESSAGE_BOX_SENT)));
		// The success toast comes with the move to the sent box, and a single connection served
		// the whole send.
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, MmsConnectionShadow.connections());
		assertFalse(MmsConnectionShadow.isUp());

		// the thread shows the picture's thumbnail
		View row = row(messages(thread, 1), 0);
		ImageView thumbnail = (ImageView) row.findViewById(R.id.mms_item_img);
		assertTrue(thumbnail.isShown());
		// The thumbnail is the image view's background, not its drawable, so it is read from
		// there.
		Bitmap shown = ((BitmapDrawable) thumbnail.getBackground()).getBitmap();
		// The 640-pixel picture appears 320 wide, half its width.
		assertEquals(320, shown.getWidth());
		int pixel = shown.getPixel(160, 120);
		// JPEG shifts colours slightly, so the check uses bounds instead of pure blue; the hex
		// pixel is the failure message.
		assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 60);

		// a tap opens the detail with the slides: the picture, then the text
		row.findViewById(R.id.message_text_layout).performClick();
		// Tapping the row's text area, not the thumbnail, is what starts the detail screen.
		MmsDetailActivity detail = openStarted(thread, MmsDetailActivity.class);
		ViewGroup slides = (ViewGroup) detail.findViewById(R.id.pdu_layout);
		// One child view per slide, in part order: picture first, then text.
		assertEquals(2, slides.getChildCount());
		Bitmap big = ((BitmapDrawable) ((ImageView) slides.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(320, big.getWidth());
		assertEquals("看海", ((TextView) slides.getChildAt(1)).getText().toString());
		// With no subject given, the title shows the "none" subject text.
		assertEquals("主题：无", detail.getTitle().toString());
	}

	@Test
	public void aSoundAndAVideoReplyShowInTheDetailAndPlay() throws Exception {
		// Video in the external collection and sound in the internal one, matching where each
		// picker looks.
		Uri film = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "party.3gp", "video/3gpp", media(30000));
		Uri sound = addMedia(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "bell.amr", "audio/amr", media(12000));
		openCompose(NUMBER);
		Intent pick = attach(mCompose, R.id.video, new Intent().setData(film));
		assertEquals("video/*", pick.getType());
		assertEquals("video", attachmentShown(mCompose));
		// a later pick replaces it: the sound picker answers with the chosen sound's item
		pick = attach(mCompose, R.id.voice_frequency,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		// The sound button starts the ringtone picker, whose answer is read from
		// `EXTRA_RINGTONE_PICKED_URI` rather than the intent's data.
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
		assertEquals("audio", attachmentShown(mCompose));
		MessageListActivity thread = sendAndOpenThread();

		MmscServer.Mms mms = takenMms();
		// Only the sound remains; the earlier video pick was replaced, not added.
		assertEquals(1, mms.parts.size());
		assertEquals("audio/amr", mms.parts.get(0).contentType);
		assertEquals("bell.amr", mms.parts.get(0).location);
		assertArrayEquals(media(12000), mms.parts.get(0).data);

		// the reply from the thread carries the video
		Phone.waitUntil("the MMSC's confirmation", () -> storedMmsBoxes().equals(Arrays.asList(Telephony.Mms.MESSAGE_BOX_SENT)));
		// The reply waits for the first MMS to reach the sent box, so the two sends do not
		// overlap.
		attach(thread, R.id.video, new Intent().setData(film));
		click(thread, R.id.message_btn_send_msg);
		// The reply is the second message taken, so `takenMms`, which expects a count of one,
		// cannot be used here.
		Phone.waitUntil("the MMSC takes the reply", () -> MmscServer.received().size() == 2);
		assertEquals(Arrays.asList(NUMBER), MmscServer.received().get(1).to);
		assertArrayEquals(media(30000), MmscServer.received().get(1).part("video/3gpp").data);

		// a file of the same name, left over from an earlier message, is not what plays
		java.io.File left = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "MmsPartTemp/bell.amr");
		left.getParentFile().mkdirs();
		java.nio.file.Files.write(left.toPath(), media(100));

		// each shows its picture in the thread; the detail names its part and plays it
		String[] names = { "bell.amr", "party.3gp" };
		String[] types = { "audio/*", "video/*" };
		byte[][] data = { media(12000), media(30000) };
		ListView rows = messages(thread, 2);
		// Row 0 is the first send (the sound) and row 1 the reply (the video), matching the
		// arrays' order.
		for (int i = 0; i < 2; i++) {
			View row = row(rows, i);
			assertTrue(row.findViewById(R.id.mms_item_img).isShown());
			row.findViewById(R.id.message_text_layout).performClick();
			MmsDetailActivity detail = openStarted(thread, MmsDetailActivity.class);
			ViewGroup slides = (ViewGroup) detail.findViewById(R.id.pdu_layout);
			// An audio or video slide shows only its part name followed by a newline.
			assertEquals(names[i] + "\n", Phone.textOf(slides));
			slides.getChildAt(0).performClick();
			Intent play = shadowOf(detail).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, play.getAction());
			assertEquals(types[i], play.getType());
			// The played file must hold the 12000- or 30000-byte part, not the 100-byte leftover
			// of the same name written above.
			assertArrayEquals(data[i], java.nio.file.Files.readAllBytes(new java.io.File(play.getData().getPath()).toPath()));
			// Closes the detail so the next row's tap starts a fresh one.
			back(detail);
		}
	}

	@Test
	public void aPictureSharedByAnotherAppIsSentWithoutText() throws Exception {
		// Shared through `ACTION_SEND` with the picture in `EXTRA_STREAM`, so compose opens
		// already holding the attachment.
		Uri picture = addPicture("cat.jpg", 200, 100, Color.RED);
		Phone.launch();
		mCompose = (ComposeMessageActivity) openFromAnotherApp(
				new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture));
		assertEquals("image", attachmentShown(mCompose));
		// Send is enabled by the attachment alone, before any recipient or text.
		assertTrue(mCompose.findViewById(R.id.message_btn_send_msg).isEnabled());
		addRecipient(mCompose, NUMBER);
		click(mCompose, R.id.message_btn_send_msg);

		MmscServer.Mms mms = takenMms();
		assertEquals(Arrays.asList(NUMBER), mms.to);
		// No text was typed, so the MMS holds the picture as its only part.
		assertEquals(1, mms.parts.size());
		assertArrayEquals(bytesOf(picture), mms.part("image/jpeg").data);
	}

	@Test
	public void tooLargeOrRemovedAttachmentsLeaveAnSms() throws Exception {
		// 256000 bytes is over the attachment limit, so the pick is refused and nothing is shown.
		Uri big = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "long.3gp", "video/3gpp", media(256000));
		Uri picture = addPicture("beach.jpg", 64, 48, Color.BLUE);
		openCompose(NUMBER);
		attach(mCompose, R.id.video, new Intent().setData(big));
		assertEquals("附件过大，无法发送！", ShadowToast.getTextOfLatestToast());
		assertEquals("", attachmentShown(mCompose));

		// a picture taken off again: the message goes back to SMS
		attach(mCompose, R.id.picture, new Intent().setData(picture));
		assertEquals("image", attachmentShown(mCompose));
		// Removing the only attachment turns the draft back into an SMS, as the toast confirms.
		click(mCompose, R.id.remove_image_button);
		assertEquals("正在转换成短信！", ShadowToast.getTextOfLatestToast());
		assertEquals("", attachmentShown(mCompose));

		type(mCompose, R.id.message_edit_msg_input, "只是短信");
		sendAndOpenThread();
		// The text goes out through the SMS manager; no MMS was stored or sent, and no MMS
		// connection was opened.
		assertEquals(NUMBER, Phone.sentSms().getDestinationAddress());
		assertTrue(MmscServer.received().isEmpty());
		assertTrue(storedMmsBoxes().isEmpty());
		assertEquals(0, MmsConnectionShadow.connections());
	}

	@Test
	public void aReplyThatTheMmscRefusesIsReportedFailed() throws Exception {
		Uri sound = addMedia(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "bell.amr", "audio/amr", media(5000));
		// An existing received SMS gives a thread to open from the messages tab's first row.
		Phone.addSms(NUMBER, "你好", 1, System.currentTimeMillis());
		// Makes the test MMSC refuse the message, so nothing is recorded as received.
		MmscServer.refuse(true);
		MessageListActivity thread = openThread(messagesTab(), 0);
		attach(thread, R.id.voice_frequency, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		assertEquals("audio", attachmentShown(thread));
		click(thread, R.id.message_btn_send_msg);

		// `String.valueOf` turns a still-missing toast into "null", so the wait keeps polling
		// until the failure toast arrives.
		Phone.waitUntil("the MMSC's answer", () -> "发送失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(MmscServer.received().isEmpty());
		// The refused MMS stays in the outbox, and no multipart SMS is sent in its place.
		assertEquals(Arrays.asList(Telephony.Mms.MESSAGE_BOX_OUTBOX), storedMmsBoxes());
		assertFalse(MmsConnectionShadow.isUp());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
	}

	@Test
	public void aCameraPhotoIsSent() throws Exception {
		openCompose(NUMBER);
		Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.GREEN);
		// the camera app answers with its small picture in the "data" extra
		Intent pick = attach(mCompose, R.id.photograph, new Intent().putExtra("data", photo));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
		assertEquals("image", attachmentShown(mCompose));
		sendAndOpenThread();

		MmscServer.Mms mms = takenMms();
		assertEquals(1, mms.parts.size());
		// The bitmap is sent as a JPEG and decodes back at its 160x120 size.
		assertEquals("image/jpeg", mms.parts.get(0).contentType);
		Bitmap sent = android.graphics.BitmapFactory.decodeByteArray(mms.parts.get(0).data, 0,
				mms.parts.get(0).data.length);
		assertEquals(160, sent.getWidth());
		assertEquals(120, sent.getHeight());
	}

	@Test
	public void aPictureOverTheSendSizeIsShrunkBeforeItGoes() throws Exception {
		// a noisy picture whose JPEG is between the send size (204800 bytes) and the attachment limit
		java.util.Random random = new java.util.Random(7);
		byte[] jpeg = null;
		Bitmap bitmap = null;
		// Sides grow by 20 from 200 until the JPEG at quality 95 reaches 210000 bytes; the seed 7
		// makes the same noise and size on every run.
		for (int side = 200; jpeg == null || jpeg.length < 210000; side += 20) {
			bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
			for (int y = 0; y < side; y++) {
				for (int x = 0; x < side; x++) {
					bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			jpeg = out.toByteArray();
		}
		// The picture must stay under the 256000-byte attachment limit seen in
		// `tooLargeOrRemovedAttachmentsLeaveAnSms`, so the pick is accepted.
		assertTrue(jpeg.length < 256000);
		Uri picture = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "noise.jpg", "image/jpeg", jpeg);
		openCompose(NUMBER);
		attach(mCompose, R.id.picture, new Intent().setData(picture));
		assertEquals("image", attachmentShown(mCompose));
		sendAndOpenThread();

		byte[] sent = takenMms().part("image/jpeg").data;
		// The sent part must be at most 204800 bytes; the size is the failure message.
		assertTrue(sent.length + " bytes", sent.length <= 204800);
		Bitmap decoded = android.graphics.BitmapFactory.decodeByteArray(sent, 0, sent.length);
		// The width is unchanged, so the size came down without scaling to a smaller width.
		assertEquals(bitmap.getWidth(), decoded.getWidth());
	}

	@Test
	public void aReceivedPictureIsNotifiedAndItsThumbnailShowsInTheThread() throws Exception {
		// The contact's name, not the number, is what appears in the ticker.
		Phone.addContact("张三", NUMBER);
		Bitmap cake = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		cake.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		cake.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Phone.launch();
		Phone.addMms(NUMBER, "生日", jpeg.toByteArray(), "生日快乐", System.currentTimeMillis());

		android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment
				.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Polls until the app has posted the new-message notification under this id.
		Phone.waitUntil("the new-message notification", () -> shadowOf(manager).getNotification(19890311) != null);
		android.app.Notification notification = shadowOf(manager).getNotification(19890311);
		assertEquals("张三:彩信", notification.tickerText.toString());

		// The thread is built from the notification's saved content intent, as a tap on it would
		// open it.
		MessageListActivity thread = Robolectric.buildActivity(MessageListActivity.class,
				shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		View row = row(messages(thread, 1), 0);
		// The row shows the subject text only; the body is not part of it.
		assertEquals("主题：生日\n", Phone.textOf(row.findViewById(R.id.message_text_layout)));
		Bitmap thumbnail = ((BitmapDrawable) row.findViewById(R.id.mms_item_img).getBackground()).getBitmap();
		// A 200-pixel received picture keeps its width in the thumbnail, unlike the 640-pixel one
		// shown at 320.
		assertEquals(200, thumbnail.getWidth());
		int pixel = thumbnail.getPixel(100, 50);
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 60);
	}

	@Test
	public void oneMmsGoesToAGroupAndItsThreadOpens() throws Exception {
		Uri picture = addPicture("team.jpg", 64, 48, Color.BLUE);
		openCompose(NUMBER);
		addRecipient(mCompose, "13900139000");
		attach(mCompose, R.id.picture, new Intent().setData(picture));
		type(mCompose, R.id.message_edit_msg_input, "合影");
		MessageListActivity thread = sendAndOpenThread();

		MmscServer.Mms mms = takenMms();
		// One MMS carries both recipients, in the order they were typed.
		assertEquals(Arrays.asList(NUMBER, "13900139000"), mms.to);
		assertEquals("合影", mms.part("text/plain").text());
		// The group thread's header joins the numbers with a comma.
		assertEquals(NUMBER + ",13900139000", ((TextView) thread.findViewById(R.id.message_txt_number)).getText()
				.toString());
		messages(thread, 1);
		// Waits for the sent box so the group send has finished before the `@After` check.
		Phone.waitUntil("the MMSC's confirmation", () -> storedMmsBoxes().equals(Arrays.asList(Telephony.Mms.MESSAGE_BOX_SENT)));
	}
}
