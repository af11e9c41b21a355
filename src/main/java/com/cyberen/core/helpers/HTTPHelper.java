/*
 * Performs blocking HTTP requests and returns the response body as text: a GET with optional
 * headers, a form-encoded POST with optional headers, and a multipart/form-data file upload. GET
 * and POST use Apache DefaultHttpClient with connect and read timeouts built from a seconds value,
 * and accept only status 200 or 206. The upload uses HttpURLConnection and writes the multipart
 * body by hand from the boundary constants at the end of the class. GET throws a checked
 * Exception, while POST and upload print the stack trace and rethrow as RuntimeException.
 */
package com.cyberen.core.helpers;

import com.cyberen.core.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HTTPHelper {

    private final static String TAG = "HTTPHelper";

    public static String fetchHttpGetText(String url, Map<String, String> headers, int socketTimeoutSeconds) throws Exception {

        // Seconds become milliseconds, so 30 gives 30000, and the same value is used for both the
        // connect and the read timeout; 0 is treated by HttpConnectionParams as no timeout.
        int socketTimeoutMil = socketTimeoutSeconds * 1000;

        HttpParams httpParameters = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParameters, socketTimeoutMil);

        HttpConnectionParams.setSoTimeout(httpParameters, socketTimeoutMil);

        HttpGet httpMethod = new HttpGet(url);

        // A null map means no extra headers are sent.
        if (headers != null)
        {
            for (String headerName : headers.keySet())
            {
                httpMethod.addHeader(headerName, headers.get(headerName));
            }
        }

        // A new client is built for each call, so no connections are shared between requests.
        HttpClient client = new DefaultHttpClient(httpParameters);

        HttpResponse response = client.execute(httpMethod);

        int responseCode = response.getStatusLine().getStatusCode();

        // 206 Partial Content counts as success along with 200; any other status, including other
        // 2xx codes such as 204, falls through to the exception.
        if (responseCode == 200 || responseCode == 206)
        {
            return DataHelper.getTextFromStream(response.getEntity().getContent());
        }
        throw new Exception("Error returned during http request, status " + responseCode);
    }

    public static String fetchHttpPostText(String url, List<NameValuePair> params, int socketTimeoutSeconds) {
        // Delegates with null headers, so only the form parameters are sent.
        return fetchHttpPostText(url, params, null, socketTimeoutSeconds);
    }

    public static String fetchHttpPostText(String url, List<NameValuePair> params, Map<String, String> headers, int socketTimeoutSeconds) {

        try {

            int socketTimeoutMil = socketTimeoutSeconds * 1000;

            HttpParams httpParameters = new BasicHttpParams();

            HttpConnectionParams.setConnectionTimeout(httpParameters, socketTimeoutMil);

            HttpConnectionParams.setSoTimeout(httpParameters, socketTimeoutMil);

            HttpPost httpMethod = new HttpPost(url);

            // The parameters are sent as an application/x-www-form-urlencoded body encoded in
            // UTF-8.
            httpMethod.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            if (headers != null)
            {
                for (String headerName : headers.keySet())
                {
                    httpMethod.addHeader(headerName, headers.get(headerName));
                }
            }

            HttpClient client = new DefaultHttpClient(httpParameters);

            HttpResponse response = client.execute(httpMethod);

            int responseCode = response.getStatusLine().getStatusCode();

            if (responseCode == 200 || responseCode == 206) {
                String result = DataHelper.getTextFromStream(response.getEntity().getContent());
                // Releases the entity once its text has been read.
                response.getEntity().consumeContent();
                return result;
            }
            throw new Exception("Error returned during http request, status " + responseCode);
        }
        catch (Exception e) {
            // Status errors thrown just above also land here, so every failure reaches the caller
            // as a RuntimeException.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static String uploadFile(
            String url,
            List<NameValuePair> params,
            File file,
            String field,
            String filename) {

        Log.d(TAG, "BEGINNING FILE UPLOAD");

        try {
            FileInputStream fileInputStream = new FileInputStream(file);

            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            // The boundary in this header has to match the one written in POST_SEPERATOR and
            // POST_CLOSER, or the server cannot split the parts.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDRY);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            // The body opens with a separator, and each parameter part ends with one, so the next
            // part can follow directly.
            outputStream.writeBytes(POST_SEPERATOR);

            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    NameValuePair param = params.get(i);

                    // For a parameter named id with value 7, this loop writes the disposition
                    // line, a blank line, "7", CRLF, then "--*****" and CRLF.
                    outputStream.writeBytes(String.format(PARAM_CONTENT_DISPO_FORMAT, param.getName()));
                    outputStream.writeBytes(LINE_END);
                    outputStream.writeBytes(param.getValue() + LINE_END);
                    outputStream.writeBytes(POST_SEPERATOR);
                }
            }

            // The file part comes last and carries no Content-Type line of its own.
            outputStream.writeBytes(String.format(FILE_CONTENT_DISPO_FORMAT, field, filename));
            outputStream.writeBytes(LINE_END);

            DataHelper.copyFromStreamToStream(fileInputStream, outputStream, false, false);

            fileInputStream.close();

            // The CRLF ends the file bytes before the closing boundary "--*****--" marks the end
            // of the body.
            outputStream.writeBytes(LINE_END);
            outputStream.writeBytes(POST_CLOSER);

            outputStream.flush();

            // getInputStream sends the request and waits for the reply; for error status codes
            // HttpURLConnection throws here, which ends up in the catch below.
            String result = DataHelper.getTextFromStream(connection.getInputStream());

            Log.d(TAG, "Succesfully uploaded file, response = " + result);

            outputStream.close();

            return result;

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private static final String TWO_HYPHENS = "--";
    private static final String BOUNDRY = "*****";
    private static final String LINE_END = "\r\n";
    /**
     * Builds the final boundary line "--*****--" followed by CRLF.
     */
    private static final String POST_CLOSER = TWO_HYPHENS + BOUNDRY + TWO_HYPHENS + LINE_END;

    /**
     * Builds the boundary line "--*****" followed by CRLF, written before the first part and after
     * each parameter part.
     */
    private static final String POST_SEPERATOR = TWO_HYPHENS + BOUNDRY + LINE_END;

    /**
     * The two placeholders take the form field name and then the file name reported to the server.
     */
    private static final String FILE_CONTENT_DISPO_FORMAT = "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"" + LINE_END;
    private static final String PARAM_CONTENT_DISPO_FORMAT = "Content-Disposition: form-data; name=\"%s\"" + LINE_END;

    private static final int HTTP_TYPE_GET = 1;
    private static final int HTTP_TYPE_POST = 2;

}
