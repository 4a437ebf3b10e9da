/*
 * Represents an MMS whose header values live in a PDU object from the com.google.android.mms
 * library as well as in the base-class fields. Setters write the base field and then mirror the
 * value into the PDU when one is attached, while getters read the PDU first and fall back to the
 * base field. The PDU must be attached before the other setters run for that mirroring to happen.
 * The body is read lazily: getTextContent joins the text parts and caches the result, and
 * getMmsTitleImage picks a thumbnail from the slideshow or the raw parts and keeps it through a
 * weak reference.
 */
package com.chinamobile.icontacts.im.message.model;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.chinamobile.icontacts.im.R;
import com.google.android.mms.ContentType;
import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import android.provider.Telephony;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.util.LogCat;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MmsMessage extends Message {

	/**
	 * Raw MMS message type; 130 is treated as a notification indication, which has no body and is
	 * skipped by getMmsTitleImage and getTextContent.
	 */
	private int mMessageType;
	/**
	 * Preferred source of subject, from, to and date when present; may be a MultimediaMessagePdu
	 * or a NotificationInd.
	 */
	private GenericPdu mGenericPdu;
	/**
	 * Filled by getTextContent; an empty result is not treated as cached, so it is rebuilt on each
	 * call.
	 */
	private String mTextContent;
	/**
	 * Held weakly so the bitmap can be reclaimed under memory pressure; getTitleImage then returns
	 * null and getMmsTitleImage builds the image again.
	 */
	private WeakReference<Bitmap> mTitleImage;
    private static String TAG = MmsMessage.class.getSimpleName();

	public void setGenericPdu(GenericPdu pdu) {
		mGenericPdu = pdu;
	}

	public GenericPdu getGenericPdu() {
		return mGenericPdu;
	}

	protected void setTitleImage(Bitmap image) {
		mTitleImage = new WeakReference<Bitmap>(image);
	}

	protected Bitmap getTitleImage() {
		return mTitleImage != null? mTitleImage.get():null;
	}

	@Override
    public void setSubject(String sub) {
        super.setSubject(sub);
        // An empty or null subject updates only the base field and leaves any subject already in
        // the PDU unchanged.
        if (!TextUtils.isEmpty(sub)) {
            MultimediaMessagePdu pdu = (MultimediaMessagePdu) getGenericPdu();
            if (pdu != null) {
                try {
                    pdu.setSubject(new EncodedStringValue(sub));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

	@Override
    public String getSubject() {
		// A subject in either PDU kind wins over the base field; with no PDU, another PDU type, or
		// a PDU without a subject, the base field is returned.
		if (getGenericPdu() instanceof MultimediaMessagePdu){
			MultimediaMessagePdu pdu = (MultimediaMessagePdu) getGenericPdu();
			if (pdu != null && pdu.getSubject() != null) {
				return pdu.getSubject().getString();
			}
		}else if (getGenericPdu() instanceof NotificationInd){
			NotificationInd notificationInd = (NotificationInd) getGenericPdu();
			if (notificationInd != null && notificationInd.getSubject() != null) {
				return notificationInd.getSubject().getString();
			}
		}
		return super.getSubject();
	}

	@Override
    public void setFrom(String from) {
	    super.setFrom(from);
		// Only a MultimediaMessagePdu receives the sender; encoding failures are printed and
		// swallowed, and the base field keeps the new value either way.
		MultimediaMessagePdu pdu = getGenericPdu() instanceof MultimediaMessagePdu
				? (MultimediaMessagePdu) this.getGenericPdu() : null;
		if (pdu != null) {
			try {
				pdu.setFrom(new EncodedStringValue(from));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
    public String getFrom() {
		// Reads the sender from either PDU kind, falling back to the base field when the PDU has
		// none.
		if (getGenericPdu() instanceof MultimediaMessagePdu){
			MultimediaMessagePdu pdu = (MultimediaMessagePdu) this.getGenericPdu();
            if (pdu != null && pdu.getFrom() != null) {
				return pdu.getFrom().getString();
            }
		}else if (getGenericPdu() instanceof NotificationInd){
			NotificationInd notificationInd = (NotificationInd) this.getGenericPdu();
            if (notificationInd != null && notificationInd.getFrom() != null) {
				return notificationInd.getFrom().getString();
			}
		}
		return super.getFrom();
	}

	@Override
    public void setTo(String to) {
	    super.setTo(to);
		MultimediaMessagePdu pdu = getGenericPdu() instanceof MultimediaMessagePdu
				? (MultimediaMessagePdu) this.getGenericPdu() : null;
		try {
			if (pdu != null) {
				// Recipients are a semicolon-separated list, each becoming one encoded value, so
				// "100;200" yields two entries in the To header. A null address throws inside the
				// try and is only printed, after the base field is already set.
				String[] temp = to.split(";");
				EncodedStringValue[] value = new EncodedStringValue[temp.length];
				for (int i = 0; i < temp.length; i++) {
					value[i] = new EncodedStringValue(temp[i]);
				}
				// The framework's MultimediaMessagePdu has no setTo: set the To header through its PduHeaders.
				Method headers = GenericPdu.class.getDeclaredMethod("getPduHeaders");
				headers.setAccessible(true);
				Method setValues = PduHeaders.class.getDeclaredMethod("setEncodedStringValues", EncodedStringValue[].class, int.class);
				setValues.setAccessible(true);
				setValues.invoke(headers.invoke(pdu), value, PduHeaders.TO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    @Override
    public void setDate(Date d) {
		super.setDate(d);
		if (getGenericPdu() instanceof MultimediaMessagePdu) {
			MultimediaMessagePdu pdu = (MultimediaMessagePdu) this.getGenericPdu();
			if (pdu != null) {
				// The PDU stores whole seconds while Date holds milliseconds, so 12,345 ms becomes
				// 12, dropping the remainder.
				pdu.setDate(d.getTime() / 1000);
			}
		}
	}

    @Override
    public Uri getUri() {
        // Builds the MMS provider URI from the message id, so the id must be set first.
        return ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, getId());
    }

    /**
     * Attaches m's PDU object itself, not a clone, so both messages then share one PDU; the
     * setters that follow read m's values and write them into the base fields and that shared PDU.
     */
    public void fillValues(MmsMessage m) {
        super.fillValues(m);
        this.setGenericPdu(m.getGenericPdu());
        this.setTitleImage(m.getTitleImage());
        this.setTo(m.getTo());
        this.setFrom(m.getFrom());
        this.setDate(m.getDate());
        this.setMessageType(m.getMessageType());
        this.setBoxType(getBoxType());
    }

	/**
	 * Decodes a text part's raw bytes with the part's charset through EncodedStringValue.
	 */
	public static String getMmsBody(byte[] data, int charset) {
		String s = null;
		EncodedStringValue sub = new EncodedStringValue(charset, data);
		s = sub.getString();
		return s;
	}

	/**
	 * Opens the part through the content resolver and decodes it; an IOException is logged and
	 * gives null, and the stream is closed in the finally block with close errors ignored.
	 */
	public static Bitmap getMmsImage(Context context, Uri dataUri) {
		Bitmap bitmap = null;
		InputStream input = null;
		try {
			input = context.getContentResolver().openInputStream(dataUri);
			bitmap = BitmapFactory.decodeStream(input);
		} catch (IOException e) {
            e.printStackTrace();
            LogCat.getInstance().log(e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap;
	}

	public Bitmap getMmsTitleImage(Context context) {
		// 130 is the notification indication message type, which has no body
		if (getMessageType() != 130) {
			// A title image still held by the weak reference is returned without reading the body.
			Bitmap bitmap = getTitleImage();
            if (bitmap != null) {
                return bitmap;
            }
            PduBody pduBody = ((MultimediaMessagePdu) getGenericPdu()).getBody();
			SlideshowModel ssm;
			try {
				// First choice is the image of the first slide that has one; an MmsException falls
				// through to the raw part scan below.
				ssm = SlideshowModel.createFromPduBody(context,pduBody);
				Iterator<SlideModel> iterator = ssm.iterator();
				while (iterator.hasNext()) {
					SlideModel slide = iterator.next();
					if (slide.hasImage()) {
						setTitleImage(slide.getImage().getBitmap());
						return getTitleImage();
					}
				}
			} catch (MmsException e) {
				e.printStackTrace();
			}
            // Fallback scan over the body parts in the order returned by
            // MessageUtils.getSortedPartsFromBody.
            List<PduPart> partList = MessageUtils.getSortedPartsFromBody(pduBody);
			MessageUtils.dipToPx(context, 230);
			String contentType;
			// In the part scan, an audio or video part returns a stock icon; the first image part
			// that decodes is kept and returned, otherwise the loop goes on.
			for (int i = 0; i < partList.size(); i++) {
				PduPart pduPart = partList.get(i);
				contentType = new String(pduPart.getContentType());
				if (ContentType.isImageType(contentType)
						&&ContentType.isSupportedImageType(contentType)) {
					bitmap = getMmsImage(context, pduPart.getDataUri());
					if (bitmap != null) {
						setTitleImage(bitmap);
						return bitmap;
					}
				} else if (ContentType.isAudioType(contentType)) {
					setTitleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.mms_audio));
					return getTitleImage();
				} else if (ContentType.isVideoType(contentType)) {
					setTitleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.mms_vedio));
					return getTitleImage();
				}
			}
		}
		// Reached for notification indications and when no part yields an image, audio or video
		// thumbnail.
		return null;
	}

	/**
	 * Concatenates every text part of the body in part order with no separator, so parts "Hi" and
	 * " there" give "Hi there"; non-text parts are skipped, and a notification indication returns
	 * null.
	 */
	public String getTextContent() {
	    if (!TextUtils.isEmpty(mTextContent)) {
	        return mTextContent;
	    }
        if (getMessageType() != 130) {
            PduBody pduBody = ((MultimediaMessagePdu) getGenericPdu()).getBody();
            StringBuilder textContent = new StringBuilder();
            for (int i = 0; i < pduBody.getPartsNum(); i++) {
                PduPart pduPart = pduBody.getPart(i);
                String contentType = new String(pduPart.getContentType());
                if (ContentType.isTextType(contentType)) {
                    String text = getMmsBody(pduPart.getData(), pduPart.getCharset());
                    textContent.append(text);
                }
            }
            mTextContent = textContent.toString();
            return mTextContent;
        }
		return null;
	}

	/**
	 * Keeps the field and the PDU in step; a value the PDU rejects is printed, and only the field
	 * changes.
	 */
	public void setMessageType(int messageType) {
		mMessageType = messageType;
		if (getGenericPdu() != null) {
			try {
				getGenericPdu().setMessageType(messageType);
			} catch (InvalidHeaderValueException e) {
	            e.printStackTrace();
			}
		}
	}

	public int getMessageType() {
		return mMessageType;
	}

	/**
	 * Null when no PDU is attached or it is not a multimedia PDU, such as a notification
	 * indication.
	 */
	public PduBody getPduBody() {
		MultimediaMessagePdu pdu = null;
		if (getGenericPdu() instanceof MultimediaMessagePdu) {
			pdu = (MultimediaMessagePdu) getGenericPdu();
		}
		return pdu != null ? pdu.getBody() : null;
	}
}
