/*
 * Performs an HTTP GET or POST with HttpURLConnection when run is called, configured beforehand
 * through setters, most of which return this for chaining. Each attempt first tries FileCache when
 * caching is on. On a miss it opens a connection and sets the method, credentials, headers,
 * cookies and gzip acceptance, sends a form body for POST, and reads the reply as text or bytes,
 * saving it to cache. A 302 switches to the Location URL and loops again without spending a retry,
 * up to MAX_REDIRECTS; other failures retry up to mRetryTimes. The final status and text then go
 * to the listener and to the processContent hook. cancel may be called from another thread; mLock
 * guards the shared mConnection.
 */
package com.pririria.net;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.pririria.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.util.CharArrayBuffer;

public class HxRequest implements Runnable{
	public static String TAG = HxRequest.class.getSimpleName();
	
    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;
    /**
     * METHOD_AUTO and METHOD_POST act alike: POST when post parameters exist, GET otherwise.
     * METHOD_GET always uses GET, with the parameters in the query string.
     */
    public static final int METHOD_AUTO =3;

    /**
     * 重新導向不計入重試次數的上限，避免導回自己時無限重試
     */
    private static final int MAX_REDIRECTS = 5;
    
    /**
     * Used by setAuthenticator only after setUsePriririaAuth; otherwise the setAuthId values
     * apply.
     */
    private static final String AUTH_ID = "YOUR_AUTH_ID";
    private static final String AUTH_PWD = "YOUR_AUTH_PASSWORD";
        
    /**
     * request非同步執行時，是否發生錯誤
     */
    private boolean mIsError = false;
    /**
     * -999 is the value before any response and remains after a cache hit; run sets -3 after a
     * SocketException, -2 after any other exception, otherwise the HTTP status.
     */
    private int mErrorCode = -999;

    /** request使用的url */
    private String mUrl;

    /** request的執行結果 */
    protected String mResult = null;
    /**
     * Filled only in setRetByteArray mode, from cache or the response body; the string result
     * stays null in that mode.
     */
    private byte[] mResultByteArray = null;

    /**
     * Guards mConnection between run and cancel, which may be on different threads.
     */
    private Object mLock = new Object();

    /** post使用的變數值 */
    private HashMap<String, String> mPostParameters = new HashMap<String, String>();

    /** header */
    private HashMap<String, String> mHeaders = new HashMap<String, String>();

    /** 連結request逾時限制 */
    private int mTimeout = -1;

    /** 執行request次數後放棄。 */
    private int mRetryTimes = 1;

    /** 是否顯示log */
    protected boolean mIsShowLog = false;

    /** 是否使用內建的驗證ID/密碼 */
    private boolean mIsUsePriririaAuth = false;

    /** 如果在header沒有設定，預設使用的編碼 */
    private String mDefaultCharset = null;

    /** 完成後通知 */
    private RequestListener mListener = null;

    /** 自訂user agent */
    private String mUserAgent = null;

    /** 是否先讀取cache */
    private boolean mIsUseCache = false;

    /** 是否傳回byte資訊 */
    private boolean mIsReturnByteArray = false;

    /** 是否啟動cookie機制 */
    private boolean mIsUseCookie = false;

    /** 是否設定預設header值 */
    private boolean mIsUseDefaultHeader = true;

    /** cookie */
    List<String> mCookies = null;
    
    /** auth id */
    private String mAuthId = null;
    
    /** auth psw */
    private String mAutkPassword = null;    
    
    /** Context **/
    private Context mContext = null;
    
    /**METHOD_AUTO or METHOD_GET or METHOD_POST*/
    private int mMethod = METHOD_AUTO;
    
    /**
     * Non-null only while an attempt is in progress; run's finally block and cancel both
     * disconnect and null it under mLock.
     */
    HttpURLConnection mConnection = null;
    
    /**
     * constructor
     */
    public HxRequest() {
    }
    
    /**
     * constructor
     * @param url 呼叫的url
     */
    public HxRequest(String url) {
    	this.mUrl = url;
	}

    /**
     * 清空所有快取資料
     */
	public static void clearCache() {
		FileCache.getInstance().clearCache();
	}
	
	/**
	 * 空間設定，請在onCreate呼叫
	 * @param context
	 */
	public static void initCacheSpace(Context context){
        FileCache.setPackagePath( context) ;
	}

    /**
     * 進行一次詳細的log顯示，用於避免log字串太多被切斷的問題
     * @param msg
     */
    private void logD(String msg) {
        if (mIsShowLog) {
            // Messages of 256 characters or more go out in 256-character slices; 600 characters
            // become lines of 256, 256 and 88.
            int len = msg.length();
            if (len < 256)
                Log.d(TAG, msg);
            else {
                for (int i = 0; i < len; i += 256)
                    Log.d(TAG, msg.substring(i, Math.min(i + 256, len)));
            }
        }
    }
    
    /**
     * 進行一次詳細的log顯示，用於避免log字串太多被切斷的問題
     * @param msg
     */
    private void logE(String msg, Throwable tr) {
        if (mIsShowLog) {
            // Same slicing as logD, and each slice carries the throwable's stack trace again.
            int len = msg.length();
            if (len < 256)
            	Log.e(TAG, msg, tr);
            else {
                for (int i = 0; i < len; i += 256)
                	Log.e(TAG, msg.substring(i, Math.min(i + 256, len)), tr);
            }
        }
    }
    
    /**
     * 進行POST資料著分割處理
     * @param data 要POST的資料
     * @param os 要post的目的地
     * @throws IOException
     */
    private void postData(byte[] data, OutputStream os) throws IOException {
        int len = data.length;
        int buffSize = 1024;
        // Writes in 1024-byte chunks. When a full chunk would pass the end, len % 1024 is the
        // remaining count, so 2500 bytes go out as 1024, 1024 and 452. An exact multiple never
        // takes that branch. Empty data writes nothing but still closes the stream.
        for (int i = 0; i < len; i += buffSize) {
            int end = i + buffSize;
            if (end > len)
                end = len % buffSize;
            else
                end = buffSize;
            os.write(data, i, end);
            os.flush();
        }
        os.close();
    }
    
    /**
     * 將inputStream轉換成字串
     * @param urlStream 欲變更字串的inputStream
     * @return 字串結果
     * @throws IOException
     */
    private String readInputStream(InputStream urlStream) throws IOException {
        InputStreamReader isr = null;
        // Content-Length only sizes the initial char buffer; an unknown length (-1) falls back to
        // 4096, and the buffer grows as needed.
        int cl = mConnection.getContentLength();
        if (cl < 0)
            cl = 4096;

        String charset = "";
        String contentType = mConnection.getContentType();
        String[] contentProperties = (contentType == null ? "" : contentType).split(";");
        // Takes the charset parameter of Content-Type, so "text/html; charset=Big5" yields "Big5";
        // without one, setDefaultCharset's value is used, then UTF-8.
        for (String pair : contentProperties) {
            pair = pair.trim();
            if (pair.toLowerCase().startsWith("charset="))
                charset = pair.substring("charset=".length());
        }

        if (charset == null || "".equals(charset))
            charset = mDefaultCharset;

        if (charset == null)
            charset = "UTF-8";

        isr = new InputStreamReader(urlStream, charset);
        char[] readbuff = new char[1024];
        CharArrayBuffer caBuff = new CharArrayBuffer(cl);
        for (int readBytes = 0; (readBytes = isr.read(readbuff)) != -1; ) {
            caBuff.append(readbuff, 0, readBytes);
        }

        isr.close();
        // Closes the underlying stream as well, so it cannot be read again.
        urlStream.close();
        return caBuff.toString();
    }

    /**
     * 清除Cache上更新時間過舊或空的檔案
     * @param createExpiredTime
     */
	public static void removeCacheOverTimeout(long createExpiredTime) {
		FileCache.getInstance().removeExpired(createExpiredTime);
	}
	
	/**
	 * 刪除cache cacheKey的檔案
	 * @param cacheKey
	 */
	public static void removeCacheOnkey(String cacheKey){
	    FileCache.getInstance().removeFile(cacheKey);
	}

	/**
	 * Needs mConnection opened but not yet connected, as run arranges, since request properties
	 * cannot be set after connecting.
	 */
	private void setAuthenticator(){
        String authId = "";
        String authPwd = "";
        // setUsePriririaAuth takes precedence over setAuthId; if either chosen value is null, no
        // credentials are sent.
        if(mIsUsePriririaAuth){
            authId = AUTH_ID;
            authPwd = AUTH_PWD;
        }else{
            authId = mAuthId;
            authPwd = mAutkPassword;
        }

          if( authId != null && authPwd != null ){
              // Authenticator.setDefault is process-wide, so this handler answers challenges for
              // every HttpURLConnection in the app, not only this request.
              Authenticator.setDefault(new RequestAuthenticator(HxRequest.this, authId, authPwd));

              // Also sent up front as a Basic Authorization header holding Base64 of
              // "id:password", so no challenge round-trip is needed.
              String authorization = authId + ":" + authPwd;
              authorization = Base64.encodeToString(authorization.getBytes(), 0).trim();
              authorization = "Basic " + authorization;

              mConnection.setRequestProperty("Authorization" , authorization);
          }
    }

    /**
     * 中止connection執行。
     */
    public synchronized void cancel() {
        // Disconnects whatever attempt is in progress and nulls the field, so run's finally block
        // finds null and skips its own disconnect.
        synchronized (mLock) {
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }

    public List<String> getCookies() {
        return mCookies;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * 將Post的參數，以編碼後串接作為URL的一部分
     * @return 編碼後的參數字串
     */
    public String getPostString() {
        StringBuilder paraPost = new StringBuilder();
        for (Map.Entry<String, String> curData : mPostParameters.entrySet()) {

            // Entries with a null key or value are skipped. Keys are trimmed but not encoded;
            // values are URL-encoded as UTF-8, so {q=a b} gives "q=a+b". Pairs join with "&" in
            // HashMap order.
            if (curData.getKey() == null || curData.getValue() == null)
                continue;

            try {
                paraPost.append(curData.getKey().trim()).append("=").append(URLEncoder.encode(curData.getValue(), "UTF-8").trim()).append("&");
            } catch (UnsupportedEncodingException e) {
                logE(mUrl + " PostEncodeError: " + mPostParameters, e);
            }
        }

        // Removes the separator left after the last pair; no parameters gives "".
        int lastAndIndex = paraPost.lastIndexOf("&");
        if (lastAndIndex != -1)
            paraPost.deleteCharAt(lastAndIndex);

        return paraPost.toString().trim();
    }

    /**
     * 取得request的執行結果
     * @return 字串
     */
    public String getResult() {
        return mResult;
    }

    /**
     * 取得result的byte 陣列
     * @return byte 陣列
     */
    public byte[] getResultByteArray() {
        return mResultByteArray;
    }

    /**
     * METHOD_GET時，將Post的參數以編碼後串接作為URL的一部分
     * @return 呼叫的url
     */
    public String getUrl() {
        if (mMethod == METHOD_GET) {
            // Appends the parameters as a query string: a URL u with {id=7} becomes u?id=7.
            return String.format("%s?%s", mUrl, getPostString());
        }else{
        	return mUrl;
        }
    }
    
    public boolean hasError(){
        return mIsError;
    }

    /**
     * Empty hook called at the end of run, after the listener, with the final code and string;
     * subclasses override it.
     */
    protected void processContent(int errorCode, String responseStr) {
    }

    /**
     * execute request process
     */
    @Override
    public void run() {
        // Set from cache or from the response and published as mResult after the loop; in byte
        // mode only a cache lookup sets it.
        String responseStr = null;
        // Counts 302 replies across all attempts, so the first MAX_REDIRECTS do not use up a
        // retry.
        int redirects = 0;
        for (int curTime = 0; curTime < mRetryTimes; ++curTime) {
            // Each attempt starts without a code or error flag, so earlier failures do not leak
            // into this one.
            mErrorCode = -999;
            mIsError = false;
            InputStream is = null;
            InputStream zis = null;
            BufferedInputStream bis = null;
            String cacheKeyName = null;

            //#######################
            //cache on SD card
            //#######################
            if(mIsUseCache){
                // The key is computed from the current URL followed by the parameter map's string
                // form.
                cacheKeyName = StreamUtil.toCacheKey(mUrl + mPostParameters);
                if(FileCache.getInstance().isStorageMounted()){
                    // ensureDirectory also points FileCache's shared cacheDir at the cache folder,
                    // which the reads here and the saves after a 200 resolve keys against.
                    if( FileCache.getInstance().ensureDirectory(FileCache.trimTrailingSlash(FileCache.cachePath) + "/cache")
                            && cacheKeyName != null ){
                        if(mIsReturnByteArray){
                            mResultByteArray = FileCache.getInstance().readBytes(cacheKeyName);
                            if(mResultByteArray != null){
                                // A hit leaves the loop before any network call, so mErrorCode
                                // stays -999 and mIsError false. Byte mode hits on any non-null
                                // array; string mode needs non-blank text.
                                break;
                            }
                        }else{
                            responseStr = FileCache.getInstance().readString(cacheKeyName);
                            if (responseStr != null && !"".equals(responseStr.trim())) {
                                break;
                            }
                        }
                    }
                }
            }//#End cache file

            try {
                String curUrl = getUrl();

                URL curUrlObj = new URL(curUrl);
                // Published under the lock so a cancel from another thread can find and disconnect
                // it.
                synchronized (mLock) {
                    mConnection = (HttpURLConnection) curUrlObj.openConnection();
                }
                // Turns off HttpURLConnection's own caching, leaving FileCache as the only cache.
                mConnection.setUseCaches(false);

                logD(curUrl + " PostParameters: " + mPostParameters);

                // -1 keeps the platform defaults; otherwise the same milliseconds bound both the
                // connect and the read.
                if (mTimeout != -1) {
                    mConnection.setConnectTimeout(mTimeout);
                    mConnection.setReadTimeout(mTimeout);
                }
                
                
                boolean doOutput = false;
                if(mMethod == METHOD_GET){
                	doOutput = false;
                }else{
                	// With METHOD_AUTO and no parameters the bare URL is fetched by GET; with one
                	// parameter it becomes a POST with a form body.
                	doOutput = mPostParameters.size() > 0;
                }

                if (doOutput) {
                    mConnection.setDoOutput(true);
                    mConnection.setRequestMethod("POST");
                } else
                    mConnection.setRequestMethod("GET");

                // Runs after openConnection and before any output, while headers can still be set.
                setAuthenticator();

                if (mUserAgent != null) {
                    mConnection.setRequestProperty("User-Agent", mUserAgent);
                }

                if(mIsUseDefaultHeader){
                    // Defaults are skipped only when mHeaders holds the lowercase key; the custom
                    // headers are applied later in the loop over mHeaders.
                    if (!mHeaders.containsKey("accept-charset")) {
                        mConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    }
    
                    if (!mHeaders.containsKey("content-type")) {
                        mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    }
                }

                if(mIsUseCookie){
                    if (mCookies != null) {
                        for (String cookie : mCookies) {
                            // Sends only the part before the first ";" of each stored Set-Cookie
                            // value: "sid=1; Path=/" sends "sid=1".
                            mConnection.addRequestProperty("Cookie", cookie.split(";", 2)[0]);
                        }
                    }
                }

                // gzip is requested only above API level 7; the Content-Encoding check below
                // decides whether to unzip.
                if (Integer.parseInt(Build.VERSION.SDK) > 7) {
                    mConnection.setRequestProperty("Accept-Encoding", "gzip");
                }

                // Custom headers are set last, so each replaces any earlier value set under the
                // same key.
                for (Map.Entry<String, String> curData : mHeaders.entrySet()) {
                    mConnection.setRequestProperty(curData.getKey(), curData.getValue());
                }

                if (doOutput) {
                    // Content-Length is the UTF-8 byte count of the form string, not its char
                    // count; postData then writes and closes the body.
                    byte[] postData = getPostString().getBytes("UTF-8");
                    mConnection.setRequestProperty("Content-Length", String.valueOf(postData.length));

                    OutputStream os = new BufferedOutputStream(mConnection.getOutputStream());
                    postData(postData, os);
                }

                // Sends the request if not sent yet and reads the status; the switch handles 200,
                // 302 and everything else.
                mErrorCode = mConnection.getResponseCode();
                switch (mErrorCode) {
                case HttpURLConnection.HTTP_OK:
                    // a reply that sets no cookie keeps the stored ones
                    if (mIsUseCookie && mConnection.getHeaderFields().get("Set-Cookie") != null) {
                        mCookies = mConnection.getHeaderFields().get("Set-Cookie");
                    }

                    bis = new BufferedInputStream(mConnection.getInputStream());

                    // Decompresses only when the server declares gzip; otherwise the buffered
                    // stream is read as is.
                    if ("gzip".equalsIgnoreCase(mConnection.getContentEncoding())) {
                        logD("use gzip");
                        zis = new GZIPInputStream(bis);
                        is = zis;
                    } else
                        is = bis;

                    if(mIsReturnByteArray){
                        byte[] rByte = StreamUtil.toByteArray(is);
                        mResultByteArray = rByte;
                        logD(curUrl + " Response:: byte length = " + rByte.length);
                        
                        // A fresh network response overwrites any cache entry under this key.
                        if( cacheKeyName != null )
                            FileCache.getInstance().saveBytes(cacheKeyName, rByte);
                    }else{
                        responseStr = readInputStream(is);
                        if( cacheKeyName != null )
                            FileCache.getInstance().saveString(cacheKeyName, responseStr);
                        logD(curUrl + " Response:: " + responseStr);
                    }

                    mIsError = false;
                    break;
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    // mUrl keeps the Location value, so this and any later run start from it.
                    // Cookies are switched on with this reply's Set-Cookie values, so the next
                    // pass sends them.
                    mUrl = mConnection.getHeaderField("Location");
                    mCookies = mConnection.getHeaderFields().get("Set-Cookie");
                    mIsUseCookie = true;
                    // Undoing the count applies to the first MAX_REDIRECTS redirects. With
                    // mRetryTimes 1, two 302s then a 200 take three passes. A sixth 302 uses up
                    // the single attempt and ends the loop with code 302 and no new result.
                    if (++redirects <= MAX_REDIRECTS)
                        curTime--;
                    break;
                default:
                    // Any other status counts as failure and is retried while attempts remain.
                    mIsError = true;
                    if (mIsShowLog)
                    	Log.e(TAG, curUrl + " StatusCode:" + String.valueOf(mErrorCode));
                }
            } catch (SocketException e) {
                if (mIsShowLog)
                    e.printStackTrace();
                // -3 covers SocketException and its subclasses, such as ConnectException for a
                // refused connection.
                mErrorCode = -3;
                mIsError = true;
                logE("run Exception : " + mUrl + " : ", e);
            } catch (Exception e) {
                if (mIsShowLog)
                    e.printStackTrace();
                // -2 covers every other exception, such as a malformed URL, an unknown host, a
                // timeout or an unsupported charset.
                mErrorCode = -2;
                mIsError = true;
                logE("run Exception : " + mUrl + " : ", e);
            }finally {
                // Every attempt releases its connection whatever the outcome, unless cancel has
                // already done so.
                synchronized (mLock) {
                    if (mConnection != null) {
                        mConnection.disconnect();
                        mConnection = null;
                    }
                }
            }

            // 重新導向時以新的url再執行一次，MAX_REDIRECTS次以內不計入重試次數
            if (!mIsError && mErrorCode != HttpURLConnection.HTTP_MOVED_TEMP)
                break;
        }

        // Published once after all attempts, even on failure, so callers check getErrorCode or
        // hasError before trusting the text.
        mResult = responseStr;

        // Both callbacks run on the thread that called run, listener first, then the overridable
        // hook.
        if (mListener != null) {
            mListener.processContent(mErrorCode, responseStr);
        }
        processContent(mErrorCode, responseStr);
    }

    /**
     * 指定驗證ID/密碼
     * @param id
     * @param pwd
     * @return
     */
    public HxRequest setAuthId(String id, String pwd){
        mAuthId = id;
        mAutkPassword = pwd;
        return this;
    }

    /**
     * 進行送出與接收的timeout設定
     * @param timeout
     * @return
     */
    public HxRequest setConnectTimeout(int timeout) {
        mTimeout = timeout;
        return this;
    }

    public void setContext(Context context) {
    	mContext  = context;
    }
    
    public void setCookies(List<String> cookies) {
        mCookies = cookies;
    }

    /**
     * 設定connection中，若發生沒有點明response的編碼時，使用此defaultCharset代替作為解碼所用
     * @param charset
     * @return
     */
    public HxRequest setDefaultCharset(String charset) {
        mDefaultCharset = charset;
        return this;
    }

    /**
     * 進行http header欄位的欄位與數值設定
     * @param key 欄位名稱
     * @param value 欄位的值
     * @return 自身物件
     */
    public HxRequest setHeader(String key, String value) {
        mHeaders.put(key, value);
        return this;
    }

    /**
     * 指定Cookie policy
     * @param isUseCookie
     */
    public void setIsUseCookie(boolean isUseCookie) {
        mIsUseCookie = isUseCookie;
    }

    /**
     * 結束後呼叫
     * @param listener 要呼叫的應用方法(interface)
     * @return 自身物件
     */
    public HxRequest setListener(RequestListener listener) {
        mListener = listener;
        return this;
    }
    
    /**
     * 設定request的方式
     * @param method HxRequest.METHOD_GET or HxRequest.METHOD_POST
     */
    public void setMethod(int method){
    	mMethod = method;
    }

    /**
     * 進行要使用POST，並且帶有某些變數的作用。建議即便是有帶有資料也使用GET，若無帶資料則強制使用GET。
     * @param key 變數名稱
     * @param value 變數值
     * @return 自身物件
     */
    public HxRequest setPostParameter(String key, String value) {
        // Keys are lowercased: "userId" is sent as "userid", and keys differing only in case share
        // one entry.
        mPostParameters.put(key.toLowerCase(), value);
        return this;
    }

    /**
     * request結束後回傳byte[]而不是內定的string
     */
    public void setRetByteArray(){
        mIsReturnByteArray = true;
    }

    /**
     * 進行同一個URL的Retry機制
     * @param retryTimes
     * @return
     */
    public HxRequest setRetryTimes(int retryTimes) {
        // Values below 1 become 1, so run always makes at least one attempt.
        mRetryTimes = retryTimes;
        if (mRetryTimes < 1)
            mRetryTimes = 1;
        return this;
    }

    /**
     * 進行該接口是否要顯示log的動作
     * @param isShowLog
     * @return
     */
    public HxRequest setShowLog(boolean isShowLog) {
        mIsShowLog = isShowLog;
        return this;
    }

    /**
     * 設定要取得response的連接
     * @param url
     * @return
     */
    public HxRequest setUrl(String url) {
        // run overwrites this when following a 302.
        mUrl = url;
        return this;
    }
    
    /**
     * request結束後留下cache檔。
     * 執行時會先判別並直接回傳cache的結果。
     */
    public void setUseCache(){
        // The cache is read before every attempt and written after each 200.
        mIsUseCache = true;
    }

    /**
     * 選擇是否要送出預設的header，包括content-type與accept-charset
     * @param isDefHeader
     */
    public void setUseDefaultHeaders(boolean isDefHeader){
        mIsUseDefaultHeader = isDefHeader;
    }
    
    /**
     * 指定使用內建的驗證ID/密碼
     * @return
     */
    public HxRequest setUsePriririaAuth(){
        mIsUsePriririaAuth = true;
        return this;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

}
