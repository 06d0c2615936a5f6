/*
 * Synchronous HTTP calls through OkHttp that return the response body as bytes or decoded text.
 * Every shorter overload passes nulls down to the five-argument method, which builds the request,
 * optionally adds Basic authentication, applies 60-second timeouts and runs the call on the
 * calling thread. A non-success status becomes an empty array rather than an exception, so callers
 * must check the length.
 */
package jp.co.talvito.bcp.bcpissueweb.common;

import android.util.Log;

import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Proxy;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class WebApiUtil {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    //http request
    public static byte[] HttpConnectByOkHttp(String strURL)throws IOException{
        // GET with no headers and no authentication.
        return HttpConnectByOkHttp(strURL,null,null,null,null);
    }

    public static String HttpConnectByOkHttpString(String strURL, String returnEncoding)throws IOException{
        byte[] rtnData = HttpConnectByOkHttp(strURL);
        // The bytes are decoded with the caller's charset name; a failed request yields "".
        return new String(rtnData, returnEncoding);
    }

    //http post JSON
    public static byte[] HttpConnectByOkHttp(String strURL,String postJson)throws IOException{
        return HttpConnectByOkHttp(strURL,postJson,null,null,null);
    }

    public static String HttpConnectByOkHttpString(String strURL, String postJson, String returnEncoding)throws IOException{
        byte[] rtnData = HttpConnectByOkHttp(strURL,postJson);
        return new String(rtnData, returnEncoding);
    }

    //http request
    public static byte[] HttpConnectByOkHttp(String strURL,String postJson,HashMap<String,String> headerSettings ,String authUserId,String authPassword)throws IOException{
        Log.d("WebApiUtil","HttpConnectByOkHttp URL:"+strURL);
        //request作成
        Request.Builder bld = new Request.Builder();
        bld.url(strURL);
        // A non-empty body makes this a JSON POST; otherwise the builder's default GET is sent.
        if(postJson != null && postJson.length() > 0){
            bld.post(RequestBody.create(JSON, postJson));
        }
        if(headerSettings != null && headerSettings.size() > 0){
            for (String key : headerSettings.keySet()){
                // addHeader appends, so a key also set by OkHttp is sent alongside its value
                // instead of replacing it.
                bld.addHeader(key, headerSettings.get(key));
            }
        }
        Request request = bld.build();

        OkHttpClient client = new OkHttpClient();
        //認証
        if(authUserId != null || authPassword != null) {
            // The authenticator runs only after a 401 challenge and resends the request with a
            // Basic Authorization header; credentials aren't sent on the first attempt. It is
            // installed when either value is non-null.
            client.setAuthenticator(new Authenticator() {
                @Override
                public Request authenticate(Proxy proxy, Response response) throws IOException {
                    String credential = Credentials.basic(authUserId, authPassword);
                    return response.request().newBuilder().header("Authorization", credential).build();
                }
                @Override
                public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
                // Returning null declines proxy authentication, so a 407 response is returned as
                // is.
                return null;
                }
            });
        }

        //タイムアウト 60秒
        client.setConnectTimeout(60, TimeUnit.SECONDS);
        client.setReadTimeout(60, TimeUnit.SECONDS);
        client.setWriteTimeout(60, TimeUnit.SECONDS);

        //http接続
        Response response = client.newCall(request).execute();

        // Statuses 200–299 return the full body; bytes() reads the body to the end and closes it.
        if(response.isSuccessful()){
            //戻り値
            return response.body().bytes();
        }
        else{
            response.body().close();
            // The body is closed so the connection is released, and the caller gets a zero-length
            // array.
            return new byte[0];
        }
    }
    public static String HttpConnectByOkHttpString(String strURL,String postJson,HashMap<String,String> headerSettings , String authUserId,String authPassword,String returnEncoding)throws IOException{
        byte[] rtnData = HttpConnectByOkHttp(strURL,postJson,headerSettings,authUserId,authPassword);
        return new String(rtnData, returnEncoding);
    }
}
