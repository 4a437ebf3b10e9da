/*
 * Logs a phone number into a single sign-on endpoint by posting a form, reads the session id (sid)
 * and partid from the XML reply, and caches them in the static ssoEntity along with the number
 * they belong to. Each account query first logs in again when nothing is cached, the cached sid is
 * empty, or a different number is asking. If sid or partid is still empty afterwards, it returns
 * an empty default. Otherwise it pushes both values into Constants.setSSOInfo and calls the
 * EvledexSms client held in rich. The reply of the last sendGroupSms is kept in smsSR so the
 * getSent* accessors can read it later. Registration uses the same POST with a different query
 * value and reads a RetCode element instead.
 */
package com.chinamobile.icontacts.im.message.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.evledex.business.EvledexSms;
import cn.evledex.exception.XmailException;
import cn.evledex.protocol.SmsMaterialCategoriesResult;
import cn.evledex.protocol.SmsMaterialResult;
import cn.evledex.protocol.SmssendResult;
import cn.evledex.util.Constants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

import com.chinamobile.icontacts.im.config.GlobalConfig;

/**
 * 和移动单点登陆的类
 */
public class SSOUtils
{
    private static final String TAG = SSOUtils.class.getSimpleName();
    
    /* 单点登陆的类的一个引用 */
    private static SSOUtils ssoUtils = null;
    
    /**
     * Cached login result shared by all callers and all accounts; setSSOUtils replaces it as a
     * whole, and its number field decides whether a later call may reuse it.
     */
    private static SSO ssoEntity = null;
    
    /**
     * One endpoint serves both login and registration; the query form field chooses the operation.
     */
    private static final String CHINAMOBILE_SSO_URL = GlobalConfig.serverUrl("http://203.0.113.10:8080/139api.php");
    
    /**
     * Sent as the query form value to select login; regist below selects registration.
     */
    private static final String login = "ssoLogin";
    
    private static final String regist = "ssoRegister";
    
    /**
     * Static and overwritten by every getInstance call, so EvledexSms calls use the context from
     * the most recent getInstance.
     */
    private static Context mContext = null;
    
    /**
     * Set only by getRetCode while walking a registration reply; regist clears it first, so a
     * reply without RetCode leaves it null.
     */
    private String retCode = null;
    
    /**
     * Reply of the latest send; a send that throws before the assignment leaves the previous reply
     * in place.
     */
    private SmssendResult smsSR = null;
    
    /**
     * 得到该类的惟一实例
     * @param context 上下文
     */
    public static SSOUtils getInstance(Context context)
    {
        // The instance is created once, but the context passed on later calls still replaces
        // mContext.
        if (ssoUtils == null)
        {
            ssoUtils = new SSOUtils(context);
        }
        mContext = context;
        return ssoUtils;
    }
    
    /**
     * 含参的构造函数
     * @param context
     */
    private SSOUtils(Context context)
    {
        mContext = context;
        // rich is the single EvledexSms client behind every SMS and status call in this class.
        rich = new EvledexSms();
    }
    
    /**
     * 登陆/注册移动接口
     * @param type 登陆或注册
     * @param userName 登陆或注册用户的用户名
     * @return 返回的xml
     */
    private static String getResponseData(String type, String userName)
    {
        // The form body becomes query=<type>&mobile=<userName>, URL-encoded by
        // UrlEncodedFormEntity.
        BasicNameValuePair methodName = new BasicNameValuePair("query", type);
        BasicNameValuePair number = new BasicNameValuePair("mobile", userName);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(methodName);
        nameValuePairs.add(number);
        StringBuffer sb = new StringBuffer();
        HttpClient httpClient = new DefaultHttpClient();
        try
        {
            HttpEntity httpEntity = new UrlEncodedFormEntity(nameValuePairs);
            HttpPost httpPost = new HttpPost(CHINAMOBILE_SSO_URL);
            httpPost.setEntity(httpEntity);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            InputStream inputStream = httpResponse.getEntity().getContent();
            // Reads with the platform default charset and appends a newline after every line, so a
            // non-empty result always ends in a newline.
            BufferedReader buffReader = new BufferedReader(new InputStreamReader(inputStream));
            String readLine = null;
            while ((readLine = buffReader.readLine()) != null)
            {
                sb.append(readLine + "\n");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Drops any partial body, so any failure reaches callers as an empty string;
            // is139MailUser maps that to result 1.
            sb.setLength(0);
        }
        finally
        {
            // A new client is built on each call and its connections are closed whether or not the
            // request succeeded.
            httpClient.getConnectionManager().shutdown();
        }
        return sb.toString();
    }
    
    /**
     * 将传进来的String变成Dom对象，并将其对应的内容放在SSO对象中
     * @param xmlContent xml字符串
     * @return 返回一个Sso对象
     */
    private static SSO transformXmlToDom(String xmlContent)
    {
        SSO ssoData = new SSO();
        try
        {
            // Removes every U+FEFF byte order mark, which the parser would otherwise reject in
            // front of the root element.
            Pattern pattern = Pattern.compile("\\ufeff", Pattern.CANON_EQ); // 去掉BOM
            String text = pattern.matcher(xmlContent).replaceAll("");
            // 取得实现了DOMImplementation异口
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // 得到一个DOM解析器
            DocumentBuilder db = dbf.newDocumentBuilder();
            // 得到一个DOM并返回给document对象
            InputSource inputSource = new InputSource(new StringReader(text.trim()));
            // The trim above removes leading whitespace, which the parser rejects before an XML
            // declaration, and the trailing newline that getResponseData adds.
            Document doc = db.parse(inputSource);
            Element root = doc.getDocumentElement();
            stepThroughAll(root, ssoData);
        }
        catch (Exception e)
        {
            // On empty input or a parse error the returned SSO keeps null sid and partid, and
            // callers treat that as a failed login.
            e.printStackTrace();
        }
        return ssoData;
    }
    
    private EvledexSms rich;
    
    /**
     * 解析返回值
     * @param xml 返回的xml
     */
    private void analyticalXml(String xml)
    {
        try
        {
            Pattern pattern = Pattern.compile("\\ufeff", Pattern.CANON_EQ); // 去掉BOM
            String text = pattern.matcher(xml).replaceAll("");
            // Same BOM stripping and trimming as transformXmlToDom, but the result goes into the
            // retCode field instead of an SSO object.
            System.out.println(text);
            // 取得实现了DOMImplementation异口
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // 得到一个DOM解析器
            DocumentBuilder db = dbf.newDocumentBuilder();
            // 得到一个DOM并返回给document对象
            InputSource inputSource = new InputSource(new StringReader(text.trim()));
            Document doc = db.parse(inputSource);
            Element root = doc.getDocumentElement();
            // Walks the whole tree; if several RetCode elements exist, the last one visited sets
            // retCode.
            getRetCode(root);
            Log.e(TAG, "the retcode what the server response is " + retCode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * 递归解析节点，得到RetCode的值并存入retCode
     * @param node 要解析的节点
     */
    private void getRetCode(Node node)
    {
        
        // The name tested is that of the parent, so only text directly inside a RetCode element
        // counts; if that text is split into several text nodes, the last one wins.
        String nodeName = node.getNodeName();
        
        // print the attributes of element nodes
        if (node.getNodeType() == 1)
        {
            // Node type 1 is ELEMENT_NODE; attributes are only printed to stdout and never affect
            // retCode.
            NamedNodeMap startAttr = node.getAttributes();
            for (int i = 0; i < startAttr.getLength(); i++)
            {
                Node attr = (Node)startAttr.item(i);
                System.out.println("  Attribute:  " + attr.getNodeName() + " = " + attr.getNodeValue());
            }
        }
        
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            switch (child.getNodeType())
            {
                case Node.TEXT_NODE:
                    
                    // For <Result><RetCode>000</RetCode></Result>, the recursion reaches the
                    // RetCode element, and its single text child sets retCode to "000".
                    if (nodeName.equals("RetCode"))
                    {
                        retCode = ((Text)child).getData();
                    }
                    
                    break;
                
                // Elements, CDATA, comments and every other non-text child are recursed into; node
                // types without children end the recursion at once.
                default:
                    
                    // recursive call for every non-text node
                    getRetCode(child);
                    
                    break;
            }
            
        }
    }
    
    /**
     * 将传进来的Dom对象中对应节点的value应到Sso对象中
     * @param node
     * @param ssoData
     */
    private static void stepThroughAll(Node node, SSO ssoData)
    {
        
        // Same walk as getRetCode, but it fills sid and partid from text directly inside elements
        // with exactly those case-sensitive names.
        String nodeName = node.getNodeName();
        
        // print the attributes of element nodes
        if (node.getNodeType() == 1)
        {
            NamedNodeMap startAttr = node.getAttributes();
            for (int i = 0; i < startAttr.getLength(); i++)
            {
                Node attr = (Node)startAttr.item(i);
                System.out.println("  Attribute:  " + attr.getNodeName() + " = " + attr.getNodeValue());
            }
        }
        
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            switch (child.getNodeType())
            {
                case Node.TEXT_NODE:
                    
                    // For <r><sid>abc</sid><partid>7</partid></r>, the recursion sets sid to "abc"
                    // and partid to "7"; matching elements nested anywhere deeper are found the
                    // same way.
                    if (nodeName.equals("sid"))
                    {
                        
                        ssoData.sid = ((Text)child).getData();
                        
                    }
                    else if (nodeName.equals("partid"))
                    {
                        ssoData.partid = ((Text)child).getData();
                    }
                    
                    break;
                
                default:
                    
                    // recursive call the "stepThroughAll" function
                    stepThroughAll(child, ssoData);
                    
                    break;
            }
            
        }
    }
    
    /**
     * SSO登陆信息的实体
     */
    private static class SSO
    {
        private String sid = null;
        
        private String partid = null;
        
        /**
         * number does not come from the XML; setSSOUtils sets it to the phone number used to log
         * in, so later calls can tell whose session this is.
         */
        private String number = null;
    }
    
    /**
     * 分条发送
     * @param accountNumber 发送者账号
     * @param content 发送内容
     * @param mPhones 发送给
     * @return 发送结果，失败时为null
     */
    public SmssendResult sendGroupSms(String accountNumber, String content, String mPhones)
    {
        {
            // Logs in when nothing is cached, when the last login gave no sid, or when another
            // account asks; otherwise the cached session is reused with no network call. After
            // setSSOUtils, ssoEntity is never null.
            if (ssoEntity == null || TextUtils.isEmpty(ssoEntity.sid) || !accountNumber.equals(ssoEntity.number))
            {
                setSSOUtils(login, accountNumber);
            }
        }
        // Without both values there is no usable session, so null is returned and the smsSR field
        // is left unchanged.
        if (TextUtils.isEmpty(ssoEntity.sid) || TextUtils.isEmpty(ssoEntity.partid))
        {
            
            return null;
        }
        
        System.out.println("partid:" + ssoEntity.partid);
        // 获取到的sid和paritid注入Constant文件
        Constants.setSSOInfo(ssoEntity.sid, ssoEntity.partid);
        
        // Current time in Date.toLocaleString format, passed to sendSms as the send time.
        String sendTime = new Date().toLocaleString();
        System.out.println("sendTime:" + sendTime);
        
        try
        {
            
            smsSR = rich.sendSms(mContext, content, sendTime, mPhones);
            // The status is fetched twice, once for each count, and both values are used only in
            // the log line below.
            int num = rich.getSmsStatus(mContext).sentCount;
            int count = rich.getSmsStatus(mContext).allFreeCount;
            
            String code = smsSR.code; // 获取发送结果
            String invalidReceivers = smsSR.invalidReceivers; // 获取无效接收人
            String summary = smsSR.summary; // 获取错误描述
            
            System.out.println("返回的发送状态:"
                + code
                + "     错误手机号码:"
                + invalidReceivers
                + "     错误原因描述:"
                + summary
                + "      已发条数:"
                + num
                + "    总共免费条数:"
                + count);
            // Returned even when code reports a failure; callers have to inspect code and
            // invalidReceivers themselves.
            return smsSR;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached only when sendSms, getSmsStatus or reading the reply throws.
        return null;
    }
    
    /**
     * 设置并调用REST接口登录
     * @param type 登陆或注册
     * @param number 登陆的手机号
     */
    private void setSSOUtils(String type, String number)
    {
        // 登陆之后获取到的xml文件
        String ssoXml = getResponseData(type, number);
        
        // ssoXml is never null here, because getResponseData returns an empty string on failure.
        System.out.println("ssoXml length:" + ssoXml.length());
        ssoEntity = null;
        // transformXmlToDom always returns an object, so after a failed login ssoEntity is
        // non-null with sid and partid null.
        ssoEntity = transformXmlToDom(ssoXml);
        // Recording the number lets the account check reuse this session; a failed login for the
        // same number still logs in again next time because its sid is empty.
        ssoEntity.number = number;
       
        // Pushes the values into Constants even when both are null after a failed login.
        Constants.setSSOInfo(ssoEntity.sid, ssoEntity.partid);
    }
    
    /**
     * 判断当前用户是否为139邮箱用户
     * @param accountNumber 用户手机号
     * @return 0为139邮箱用户，1为没有返回数据，2不是139邮箱用户
     */
    public int is139MailUser(String accountNumber)
    {
        // Performs a full login request but never updates the cached ssoEntity.
        String ssoXml = getResponseData(login, accountNumber);
        int result;
        // An empty body, which covers any network or read error, gives 1; a reply with a sid gives
        // 0; a reply without one gives 2.
        if (TextUtils.isEmpty(ssoXml))
        {
            result = 1;
        }
        else
        {
            System.out.println("ssoXml length:" + ssoXml.length());
            SSO sso = transformXmlToDom(ssoXml);
            if (!TextUtils.isEmpty(sso.sid))
            {
                Log.e(TAG, "the number that is " + accountNumber + " ,what is 139 mail user!");
                result = 0;
            }
            else
            {
                
                Log.e(TAG, "the number that is " + accountNumber + " ,what is not 139 mail user!");
                result = 2;
            }
        }
        return result;
    }
    
    /**
     * 获取短信素材分类目录
     * @param accountNumber 登陆账号
     */
    public SmsMaterialCategoriesResult getSmsMaterialCategoriesResult(String accountNumber)
    {
        
        // This local shadows the smsSR field, so this lookup does not change what getSentCode and
        // the other send accessors report.
        SmsMaterialCategoriesResult smsSR = null;
        {
            if (ssoEntity == null || TextUtils.isEmpty(ssoEntity.sid) || !accountNumber.equals(ssoEntity.number))
            {
                setSSOUtils(login, accountNumber);
            }
        }
        if (TextUtils.isEmpty(ssoEntity.sid) || TextUtils.isEmpty(ssoEntity.partid))
        {
            
            return smsSR;
        }
        System.out.println("partid:" + ssoEntity.partid);
        // 获取到的sid和paritid注入Constant文件
        Constants.setSSOInfo(ssoEntity.sid, ssoEntity.partid);
        
        try
        {
            smsSR = rich.getMaterialCategories(mContext);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return smsSR;
    }
    
    /**
     * 获取短信素材分类目录下的素材
     * @param accountNumber 登陆账号
     */
    public SmsMaterialResult getSmsMaterialResult(String accountNumber, String type, String type2)
    {
        // Also shadows the smsSR field, leaving the last send reply untouched.
        SmsMaterialResult smsSR = null;
        {
            if (ssoEntity == null || TextUtils.isEmpty(ssoEntity.sid) || !accountNumber.equals(ssoEntity.number))
            {
                setSSOUtils(login, accountNumber);
            }
        }
        if (TextUtils.isEmpty(ssoEntity.sid) || TextUtils.isEmpty(ssoEntity.partid))
        {
            return smsSR;
        }
        System.out.println("partid:" + ssoEntity.partid);
        // 获取到的sid和paritid注入Constant文件
        Constants.setSSOInfo(ssoEntity.sid, ssoEntity.partid);
        
        try
        {
            Log.e(TAG, "the type is ----------" + type + "   the type2 is ------------" + type2);
            // Asks for page 1 with 20 items per page; only XmailException is caught, so any other
            // exception reaches the caller.
            smsSR = rich.getMaterial(mContext, type, type2, 1, 20);
        }
        catch (XmailException e)
        {
            e.printStackTrace();
        }
        
        return smsSR;
    }
    
    /**
     * 获取当日的短信发送量
     * @param accountNumber 登陆账号
     */
    public String getDateCount(String accountNumber)
    {
        String str = null;
        
        {
            if (ssoEntity == null || TextUtils.isEmpty(ssoEntity.sid) || !accountNumber.equals(ssoEntity.number))
            {
                setSSOUtils(login, accountNumber);
            }
        }
        
        if (TextUtils.isEmpty(ssoEntity.sid) || TextUtils.isEmpty(ssoEntity.partid))
        {
            return str;
        }
        System.out.println("partid:" + ssoEntity.partid);
        // 获取到的sid和paritid注入Constant文件
        Constants.setSSOInfo(ssoEntity.sid, ssoEntity.partid);
        
        try
        {
            // null is returned when there is no session or when the status call throws.
            str = String.valueOf(rich.getSmsStatus(mContext).dateCount);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return str;
    }
    
    /**
     * 获取当月的短信发送量
     * @param accountNumber 登陆账号
     */
    public int getMonthCount(String accountNumber)
    {
        String str = null;
        {
            if (ssoEntity == null || TextUtils.isEmpty(ssoEntity.sid) || !accountNumber.equals(ssoEntity.number))
            {
                setSSOUtils(login, accountNumber);
            }
        }
        
        if (TextUtils.isEmpty(ssoEntity.sid) || TextUtils.isEmpty(ssoEntity.partid))
        {
            // str is always null at this point, so a missing session yields 0.
            return str == null ? 0 : Integer.valueOf(str);
        }
        System.out.println("partid:" + ssoEntity.partid);
        // 获取到的sid和paritid注入Constant文件
        Constants.setSSOInfo(ssoEntity.sid, ssoEntity.partid);
        
        try
        {
            str = String.valueOf(rich.getSmsStatus(mContext).monthCount);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // monthCount goes through a String and back; a status call that throws leaves str null,
        // which returns 0.
        return str == null ? 0 : Integer.valueOf(str);
    }
    
    /**
     * 获取当前账户的权限金额
     * @param accountNumber 登陆账号
     */
    public String getMoney(String accountNumber)
    {
        String str = null;
        {
            if (ssoEntity == null || TextUtils.isEmpty(ssoEntity.sid) || !accountNumber.equals(ssoEntity.number))
            {
                setSSOUtils(login, accountNumber);
            }
        }
        if (TextUtils.isEmpty(ssoEntity.sid) || TextUtils.isEmpty(ssoEntity.partid))
        {
            return str;
        }
        System.out.println("partid:" + ssoEntity.partid);
        // 获取到的sid和paritid注入Constant文件
        Constants.setSSOInfo(ssoEntity.sid, ssoEntity.partid);
        
        try
        {
            // null means either no session or a status call that threw; the two cases cannot be
            // told apart.
            str = rich.getSmsStatus(mContext).money;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return str;
    }
    
    /**
     * 获取当前账户的总免费条数
     * @param accountNumber 登陆账号
     */
    public int getAllFreeCount(String accountNumber)
    {
        int freeCount = 0;
        {
            if (ssoEntity == null || TextUtils.isEmpty(ssoEntity.sid) || !accountNumber.equals(ssoEntity.number))
            {
                setSSOUtils(login, accountNumber);
            }
        }
        if (TextUtils.isEmpty(ssoEntity.sid) || TextUtils.isEmpty(ssoEntity.partid))
        {
            return freeCount;
        }
        System.out.println("partid:" + ssoEntity.partid);
        // 获取到的sid和paritid注入Constant文件
        Constants.setSSOInfo(ssoEntity.sid, ssoEntity.partid);
        
        try
        {
            freeCount = rich.getSmsStatus(mContext).allFreeCount;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // 0 covers both no session and a status call that threw.
        return freeCount;
    }
    
    /**
     * 获取当前账户的已发条数
     * @param accountNumber 登陆账号
     */
    public int getSentCount(String accountNumber)
    {
        int sentCount = 0;
        {
            if (ssoEntity == null || TextUtils.isEmpty(ssoEntity.sid) || !accountNumber.equals(ssoEntity.number))
            {
                setSSOUtils(login, accountNumber);
            }
        }
        if (TextUtils.isEmpty(ssoEntity.sid) || TextUtils.isEmpty(ssoEntity.partid))
        {
            return sentCount;
        }
        System.out.println("partid:" + ssoEntity.partid);
        // 获取到的sid和paritid注入Constant文件
        Constants.setSSOInfo(ssoEntity.sid, ssoEntity.partid);
        try
        {
            sentCount = rich.getSmsStatus(mContext).sentCount;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // 0 covers both a missing session and a failed status call.
        return sentCount;
    }
    
    /**
     * 获取短信状态中的错误描述
     */
    public String getSummary()
    {
        // No login check is made; the status service is called directly with the current context.
        String str = null;
        try
        {
            str = rich.getSmsStatus(mContext).summary;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return str;
    }
    
    /**
     * Returns the status field zj, or 0 when the call throws; no login check is made.
     */
    public int getZJCord()
    {
        int zj = 0;
        try
        {
            zj = rich.getSmsStatus(mContext).zj;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return zj;
    }
    
    /**
     * Reads the reply of the last sendGroupSms that got one; the result is null before any such
     * send.
     */
    public String getSentCode()
    {
        String code = null;
        try
        {
            if (smsSR != null)
            {
                code = smsSR.code;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return code;
    }
    
    /**
     * Invalid receivers from the last send reply, or null if no send has returned one yet.
     */
    public String getInvalidReceivers()
    {
        String code = null;
        try
        {
            if (smsSR != null)
            {
                code = smsSR.invalidReceivers;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return code;
    }
    
    /**
     * Error description from the last send reply, unlike getSummary, which makes a fresh status
     * call.
     */
    public String getSentSummary()
    {
        String summary = null;
        try
        {
            if (smsSR != null)
            {
                summary = smsSR.summary;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return summary;
    }
    
    /**
     * 获取用户剩余的免费短信条数
     * @param mPhone 用户登录号码
     */
    public int getFreeSMSCount(String mPhone)
    {
        int freeCount = 0;
        // 根据传进来的登陆号码判断是否进行想REST接口登陆
        {
            // Same login reuse rule as the other account queries; the result equals
            // getAllFreeCount for the same number.
            if (ssoEntity == null || TextUtils.isEmpty(ssoEntity.sid) || !mPhone.equals(ssoEntity.number))
            {
                setSSOUtils(login, mPhone);
            }
        }
        // 判断返回的sid和paritid是否为空，不为空就设置到Constant类中,再查询短信状态
        if (TextUtils.isEmpty(ssoEntity.sid) || TextUtils.isEmpty(ssoEntity.partid))
        {
            return freeCount;
        }
        System.out.println("partid:" + ssoEntity.partid);
        // 获取到的sid和paritid注入Constant文件
        Constants.setSSOInfo(ssoEntity.sid, ssoEntity.partid);
        
        try
        {
            freeCount = rich.getSmsStatus(mContext).allFreeCount;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return freeCount;
    }
    
    /**
     * 注册调用的代码
     * @param userName 手机号也是用户注册的用户名
     */
    public boolean regist(String userName)
    {
        // Sends query=ssoRegister for the number; clearing retCode keeps a stale code from an
        // earlier call from counting as success.
        String response = getResponseData(regist, userName);
        retCode = null;
        analyticalXml(response);
        // Both 000 and 001 count as success; any other code, a missing RetCode, or an empty or
        // unparsable response gives false.
        return "000".equals(retCode) || "001".equals(retCode);
        
    }
    
}
