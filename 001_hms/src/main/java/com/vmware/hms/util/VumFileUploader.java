/*
 * Logs in to a file upload service on the local VC server's address at port 9084 while it is being
 * built, then posts files to it as multipart form data and returns the file id the service
 * reports. Login sends the VC admin username and session id as a URL-encoded form. Each response
 * body is parsed as XML, and the call counts as a success only when its first statusCode element
 * holds "1001". The first cookie any response sets is kept in a field and copied into a fresh
 * cookie store for each later request, so uploads reuse the session that login opened. Each
 * request builds its own HTTP client, with retries set by the configured count, and closes it
 * afterward.
 */
package com.vmware.hms.util;

import com.vmware.hms.HmsException;
import com.vmware.hms.net.ServerRegistryHms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.dom4j.DocumentException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Uploads files to VUM file upload server
 */
public class VumFileUploader {

   /**
    * Port used for both the login URL and the upload URL; only the host comes from the server
    * registry.
    */
   public static final int FILE_UPLOAD_PORT = 9084;

   /**
    * The text of the first statusCode element must equal this string exactly for isSuccess to
    * return true.
    */
   private static final String VUM_SUCCESS_CODE = "1001";

   // Upload file form field names
   private static final String FILE_TYPE_PARAM  = "file-type";
   private static final String FILE_SIZE_PARAM  = "file-size";
   private static final String FILE_DATA_PARAM  = "file-data";
   /**
    * The sessionid and username fields are sent only by login(); the file-size, file-type and
    * file-data fields are sent only by upload().
    */
   private static final String SESSIONID_PARAM  = "sessionid";
   private static final String USERNAME_PARAM   = "username";

   // Response constant names
   private static final String OP_STATUS_CODE_NODE    = "statusCode";
   /**
    * The text of the first element with this name becomes the value upload() returns.
    */
   private static final String RESPONSE_FILE_ID_NODE  = "file-id";
   
   private static final String LOGIN_PAGE  = "/vum-fileupload/login/";
   private static final String UPLOAD_PAGE = "/vum-fileupload/upload/";

   private ServerRegistryHms  serverRegistry;
   private URL loginUrl;
   private URL uploadUrl;
   /**
    * Session cookie taken from the first response that sets one; it stays null until then and is
    * never replaced afterward.
    */
   private Cookie cookie;
   /**
    * Passed to DefaultHttpRequestRetryHandler as the number of retries for each request, including
    * the login request.
    */
   private int retryCount;

   public VumFileUploader(ServerRegistryHms serverRegistry, int retryCount) throws Exception {
      this.serverRegistry = serverRegistry;
      this.retryCount = retryCount;
      String vcAddress = serverRegistry.getLocalVcServer().getAddress();
      loginUrl = new URL("http", vcAddress, FILE_UPLOAD_PORT, LOGIN_PAGE, null);
      uploadUrl = new URL("http", vcAddress, FILE_UPLOAD_PORT, UPLOAD_PAGE, null);
      login();
   }

   /**
    * Uploads file into remote VC and returns the uploaded file path.
    *
    * @param filePath path of the file to upload
    *
    * @return file ID of the uploaded file
    * @throws HmsException
    * @exception IOException
    * @throws ParserConfigurationException
    * @throws SAXException
    */
   public String upload(final String filePath) throws HmsException, IOException, ParserConfigurationException, SAXException {

      File file = new File(filePath);
      String remotePath = "";

      // Only a regular file is uploaded. A directory, or a path that does not exist, goes to the
      // else branch and is returned unchanged.
      if (file.isFile()) {
         if (!file.exists()) {
            throw new HmsException("Upload file not found: " + filePath);
         }

         // The anonymous list initializer below can capture only a final local, so the file is
         // held in this final copy.
         final File updateFile = file;

         // Double-brace list holding the text form fields: the size in decimal bytes (a 2048-byte
         // file sends "2048") and the fixed type "Host".
         List<NameValuePair> data = new ArrayList<NameValuePair>() {
            {
               add(new BasicNameValuePair(FILE_SIZE_PARAM, "" + updateFile.length()));
               add(new BasicNameValuePair(FILE_TYPE_PARAM, "Host"));
            }
         };

         // Sent as multipart: the text fields come first, then the file bytes under the part name
         // file-data. Any cookie saved by login goes with the request.
         String response = postHttpWithFileRequest(uploadUrl.toString(), data, FILE_DATA_PARAM, file, retryCount);
         try {
            // The status check parses the body once, and parseFileUploadResponse parses it again.
            // On failure the raw response is put into the exception message.
            if (!isSuccess(response)) {
               throw new HmsException("Failed to upload file to VUM file upload server: " + response);
            } else {
               remotePath = parseFileUploadResponse(response);
            }
         } catch (DocumentException ex) {
            throw new HmsException(ex.getMessage());
         }
      } else {
            // Paths that are not regular files are passed through untouched, so callers get back
            // exactly what they passed in.
            remotePath = filePath;
      }

      return remotePath;
   }

   /**
    * Creates a document builder that does not resolve external entities or DTDs.
    */
   private static DocumentBuilder newSafeDocumentBuilder() throws ParserConfigurationException {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Each setting turns off one way the parser could fetch or expand content beyond the
      // response string. A new factory is built on every call, so no parser state is shared
      // between parses.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setXIncludeAware(false);
      factory.setExpandEntityReferences(false);
      return factory.newDocumentBuilder();
   }

   /**
    * Convert server response into file ID of the uploaded file
    */
   private String parseFileUploadResponse(String response) throws DocumentException,
         ParserConfigurationException, IOException, SAXException {


      DocumentBuilder documentBuilder = newSafeDocumentBuilder();
      Document doc = documentBuilder.parse(new InputSource(new StringReader(response)));

      return doc.getElementsByTagName(RESPONSE_FILE_ID_NODE).item(0).getTextContent();
   }

   /**
    * Checks if server response is successful
    */
   private boolean isSuccess(String response) throws DocumentException, IOException,
         SAXException, ParserConfigurationException {

      DocumentBuilder documentBuilder = newSafeDocumentBuilder();
      Document doc = documentBuilder.parse(new InputSource(new StringReader(response)));

      // Takes the first statusCode element at any depth. The comparison is exact, so surrounding
      // whitespace in the element text makes the result false.
      Node node = doc.getElementsByTagName(OP_STATUS_CODE_NODE).item(0);
      return VUM_SUCCESS_CODE.equals(node.getTextContent());
   }

   /**
    * Login to the server using VC admin credentials
    */
   private void login() throws HmsException, IOException, ParserConfigurationException, SAXException {
      // The credentials are the VC admin view's username and its current session id; no password
      // is sent.
      List<NameValuePair> creds = new ArrayList<NameValuePair>() {
         {
            add(new BasicNameValuePair(USERNAME_PARAM, serverRegistry.getLocalVcAdminView().getUsername()));
            add(new BasicNameValuePair(SESSIONID_PARAM, serverRegistry.getLocalVcAdminView().getSessionId()));
         }
      };
      // Sends a URL-encoded form. This first successful exchange is normally where the session
      // cookie gets saved for later uploads.
      String response = postSimpleHttpRequest(loginUrl.toString(), creds);
      try {
         if (!isSuccess(response)) {
            throw new HmsException("Failed to log in to VUM file upload server: " + response);
         }
      } catch (DocumentException ex) {
         throw new HmsException(response, ex);
      }

   }

   /**
    * POST simple request
    */
   private String postSimpleHttpRequest(String url, List<NameValuePair> data) throws HmsException, IOException {
      // A null part name and a null file select the URL-encoded branch of postHttpWithFileRequest.
      return postHttpWithFileRequest(url, data, null, null, retryCount);
   }

   /**
    * Sends one POST and returns the body as a string. Any non-200 status throws HmsException, and
    * the saved cookie field is updated as a side effect.
    */
   private String postHttpWithFileRequest(final String url, final List<NameValuePair> data,
                                                final String fileType, final File file, int retryCount) throws IOException, HmsException {

      // A new store is made for each call and seeded with the saved cookie, so every client starts
      // from the same session state.
      CookieStore httpCookieStore = new BasicCookieStore();
      if (cookie != null) {
         httpCookieStore.addCookie(cookie);
      }

      // The second argument (false) tells the retry handler not to retry a request that was
      // already fully sent. Try-with-resources closes the client even when an exception is thrown.
      try (CloseableHttpClient client = HttpClients.custom()
            .setDefaultCookieStore(httpCookieStore)
            .setRetryHandler(new DefaultHttpRequestRetryHandler(retryCount, false))
            .build()) {

      HttpPost postRequest = new HttpPost(url);

      // If a file is given, the body is multipart; otherwise it is a URL-encoded form built from
      // the same name/value pairs.
      if (file != null) {
         MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();

         for (NameValuePair pair : data) {
            entityBuilder.addTextBody(pair.getName(), pair.getValue());
         }

         // The fileType argument is used as the name of the binary part, not as a content type.
         entityBuilder.addBinaryBody(fileType, file);

         postRequest.setEntity(entityBuilder.build());
      } else {
         postRequest.setEntity(new UrlEncodedFormEntity(data));
      }

      HttpResponse httpResponse = client.execute(postRequest);
      int responseCode = httpResponse.getStatusLine().getStatusCode();
      // Only 200 is accepted; any other status, such as 302, throws with the server's reason
      // phrase.
      if (HttpStatus.SC_OK != responseCode) {
         throw new HmsException("Got HTTP error: " + httpResponse.getStatusLine().getReasonPhrase());
      }

      ByteArrayOutputStream outputStreamResponse = new ByteArrayOutputStream();
      // The whole body is buffered in memory before it is decoded.
      httpResponse.getEntity().writeTo(outputStreamResponse);
      String response;

      // Uses the charset from the response's Content-Type header; without one, the bytes are
      // decoded with the platform default charset.
      Charset charset = ContentType.getOrDefault(httpResponse.getEntity()).getCharset();
      if (charset == null) {
         response = new String(outputStreamResponse.toByteArray());
      } else {
         response = new String(outputStreamResponse.toByteArray(), charset);
      }

      // Only the first cookie in the store is kept, and only while no cookie is saved yet; later
      // cookies are ignored.
      if (cookie == null && !httpCookieStore.getCookies().isEmpty()) {
         cookie = httpCookieStore.getCookies().get(0);
      }

      return response;
      }
   }
}
