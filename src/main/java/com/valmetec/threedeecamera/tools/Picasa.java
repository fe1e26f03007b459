/*
 * Talks to Picasa Web Albums over HTTP using ClientLogin tokens. processLogin stores a token in
 * authToken. has3DPicturesAlbum finds the album titled "3D Pictures" and stores its id in albumId,
 * and add3DPicturesAlbum creates that album. uploadImage posts a file into albumId and records the
 * returned URLs, and removeImage deletes a photo by its URL. The working order is login, then
 * album lookup or creation, then upload. Operations return null on success and a readable message
 * on failure, except that has3DPicturesAlbum returns "no" when the album is absent.
 */
package com.valmetec.threedeecamera.tools;

import com.valmetec.genericcode.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Picasa{
    
	/**
	 * Form field names and fixed values for the ClientLogin request, plus the feed base URL that a
	 * user name is appended to.
	 */
	public static String ACCOUNT_TYPE = "accountType";
	public static String EMAIL = "Email";
	public static String PASSWORD = "Passwd";
	public static String SERVICE = "service";
	public static String SOURCE = "source";
	public static String LOGIN_TOKEN = "logintoken";
	public static String LOGIN_CAPTCHA = "logincaptcha";
	public static String GOOGLE_CLIENT_LOGIN_URI = "https://www.google.com/accounts/ClientLogin";
	public static String PICASA_FEED_URI = "https://picasaweb.google.com/data/feed/api/user/";
	public static String GOOGLE_ACCOUNT = "GOOGLE";
	public static String HOSTED_ACCOUNT = "HOSTED";
	public static String GOOGLE_OR_HOSTED_ACCOUNT = "HOSTED_OR_GOOGLE";
	public static String ENCODING = "application/x-www-form-urlencoded";
	public static String PICASA_WEB_ALBUMS_SERVICE = "lh2";


  /**
   * The lookup below compares titles against the literal "3D Pictures", so albumTitle and that
   * literal must stay in step.
   */
  static String albumTitle = "3D Pictures";
  static String albumDesc = "3D Pictures created with 3D Camera for Android"; 
  /**
   * State shared by the calls below: null until processLogin reads a token or the album lookup
   * finds a match.
   */
  static String authToken = null;
  static String albumId = null;
  /**
   * Set by a successful upload. lastUploadedImageUrl is cleared when the upload response cannot be
   * parsed.
   */
  public static String lastUploadedImageUrl = null;
  public static String lastUploadedImagePicasaUrl = null;
  
  /**
   * Posts the credentials as a URL-encoded form (accountType, Email, Passwd, service=lh2, source)
   * and returns null on success.
   */
  public static String processLogin(final String username, final String password){
    final String appname = "R120-3DCamera-1";
    HttpClient httpclient = new DefaultHttpClient();
    HttpPost httppost = new HttpPost(Picasa.GOOGLE_CLIENT_LOGIN_URI);
    httppost.setHeader("Content-type", Picasa.ENCODING);
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair(Picasa.ACCOUNT_TYPE, Picasa.GOOGLE_ACCOUNT));
    params.add(new BasicNameValuePair(Picasa.EMAIL, username));
    params.add(new BasicNameValuePair(Picasa.PASSWORD, password));
    params.add(new BasicNameValuePair(Picasa.SERVICE, Picasa.PICASA_WEB_ALBUMS_SERVICE));
    params.add(new BasicNameValuePair(Picasa.SOURCE, appname));
	    HttpResponse response;
	    try {
			  httppost.setEntity(new UrlEncodedFormEntity(params));
			  // Network or encoding errors return here, so response is always set past this point.
			  response = httpclient.execute(httppost);
	    } catch (Exception e) {
	    	  return "processLogin error: " + e.getMessage();
	    }
        // Any status other than 200 is reported as a login failure without reading the body.
        if (response.getStatusLine().getStatusCode()== HttpStatus.SC_OK){
    		try{
    	        InputStream input = response.getEntity().getContent();
    	        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
    	        String line = "";
    	        // Keeps only lines containing "Auth". split("=")[1] takes the text after the first
    	        // '=', so "Auth=abc123" gives "abc123". If no line matches, authToken keeps its
    	        // previous value and null is still returned.
    	        while ((line = reader.readLine()) !=  null) {
    	        	if (line.contains("Auth"))
    	        		authToken = line.split("=")[1];
    	        }
    		    input.close();
    	        reader.close();
   	        	return null;
    		}catch (Exception e){
    			return "processLogin response error: " + e.getMessage();
    		}
        }
        else
  		return "Picasa login failure: bad login/password or too many failed attempts";
    }

  /**
   * Posts an Atom album entry to the user's feed and counts only 201 Created as success. It does
   * not read the response, so albumId stays unset until has3DPicturesAlbum runs again.
   */
  public static String add3DPicturesAlbum(String username){
	  if(authToken == null) 
		  return "authToken was not set (perform Picasa login)";
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(Picasa.PICASA_FEED_URI + username);
	    httppost.setHeader("Authorization", "GoogleLogin auth=" + authToken);
	    httppost.setHeader("GData-Version", "2");
	    httppost.setHeader("Content-type", "application/atom+xml; charset=UTF-8");
	    // Title and summary are concatenated into the XML without escaping, so they must not
	    // contain markup characters.
	    String xmlrequest = 
	    		  "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/' xmlns:gphoto='http://schemas.google.com/photos/2007'>"
	              + "<title type='text'>" + albumTitle + "</title>"
			      + "<summary type='text'>" + albumDesc + "</summary>"
			      + "<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#album'></category></entry>";
	    HttpResponse response;
	    try {
	        StringEntity se = new StringEntity(xmlrequest, "UTF-8");
	        httppost.setEntity(se);
	        response = httpclient.execute(httppost);
	    } catch (Exception e) {
	    	return "album creation exception: " + e.getMessage();
	    }
        if (response.getStatusLine().getStatusCode()== HttpStatus.SC_CREATED)
        	return null;
	    else
	    	return "Add album response: " + response.getStatusLine().getStatusCode() + " # " + response.getStatusLine().getReasonPhrase();
  }
  
  /**
   * Fetches and parses the user's album feed, then walks each entry's gphoto:id and title. The
   * first entry titled exactly "3D Pictures" sets albumId and returns null. If no entry matches,
   * it returns "no". Any exception, including an error body that is not XML, returns the read
   * error.
   */
  public static String has3DPicturesAlbum(String username){
	  String result = "no";
	  try {
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpGet httpGet = new HttpGet(Picasa.PICASA_FEED_URI + username);
		    httpGet.setHeader("Authorization", "GoogleLogin auth=" + authToken);
		    httpGet.setHeader("GData-Version", "2");
		    HttpResponse response = httpclient.execute(httpGet);
		    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        InputSource is = new InputSource();
		    is.setCharacterStream(new StringReader(responseString));
		    Document doc = db.parse(is); 
	        NodeList nl = doc.getElementsByTagName("entry");
	        CharSequence[] album_ids = new CharSequence[nl.getLength()];
	        CharSequence[] album_names = new CharSequence[nl.getLength()];
	        Element e;
	        for(int i = 0; i < nl.getLength(); i++) {
	        	e = (Element) nl.item(i);
	            // An entry without gphoto:id or title makes item(0) null, so the helper throws and
	            // the catch turns that into the read error.
	            album_ids[i] = getCharacterDataFromElement((Element) e.getElementsByTagName("gphoto:id").item(0));
	            album_names[i] = getCharacterDataFromElement((Element) e.getElementsByTagName("title").item(0));
	            if (album_names[i].toString().contentEquals("3D Pictures")){
	            	albumId =  album_ids[i].toString();
	            	return null;
	            }
	        }
	  }
	  catch (Exception e){
		  return "Can't read Picasa albums";
	  }
	  return result;
  }


	/**
	 * Returns the first child's data when that child is character data (text, CDATA or comment),
	 * otherwise "". For example, <title>3D Pictures</title> gives "3D Pictures" and an empty
	 * <title/> gives "".
	 */
	private static String getCharacterDataFromElement(Element e) {
	    Node child = e.getFirstChild();
	    if (child instanceof CharacterData) {
	        CharacterData cd = (CharacterData) child;
	        return cd.getData();
	    }
	    return "";
	}

  /**
   * The target URL is .../user/<username>/albumid/<albumId>, so albumId must already be set. Only
   * paths ending in lowercase ".png" are sent as image/png; everything else is sent as image/jpeg.
   */
  public static String uploadImage(String username, String timestamp, String path){
	  String url = Picasa.PICASA_FEED_URI + username + "/albumid/" +  albumId; 
	  Log.v("PICASAUPLOAD", "uploading image:" + path);
	  File mediaFile = new File(path);
      String contentType = "image/jpeg";
      if (path.endsWith(".png")) {
           contentType = "image/png";
      }
      String imagename = returnImageName(timestamp, path);
      Log.v("PICASAUPLOAD", "computed image name: " + imagename);
      return addPhotoWithoutMetadata(url, mediaFile, imagename, contentType);  
  }
 
    private static String addPhotoWithMetadata(String url, File mediaFile, String imagename, String contentType) {
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(url);
    	HttpResponse response = null;
        try {
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);              
            reqEntity.addPart(contentType, new FileBody(mediaFile));
            HttpParams params = httpclient.getParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            params.setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(15000));
            params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,new Integer(15000));
            httppost.setEntity(reqEntity);                  
            httppost.addHeader("Authorization", "GoogleLogin auth=" + authToken);
            httppost.addHeader("GData-Version", "2");
            httppost.addHeader("MIME-version", "1.0");
            httppost.addHeader("Slug", imagename);
           
           	response = httpclient.execute(httppost);
            StatusLine st = response.getStatusLine();
            
            if(st.getStatusCode() > 201){
               throw new Exception();
            }
            httpclient.getConnectionManager().shutdown();
            return null;
        }
        catch(Exception e) {
               httppost.abort();
               String errorString;
               if (response == null)
            	   errorString = "null reponse";
               else
            	   errorString = "failed image upload: " + response.getStatusLine().getStatusCode() + " # " + response.getStatusLine().getReasonPhrase();
               Log.e("PICASAUPLOAD", errorString);
               return errorString;
        }	    
    }
	    
    /**
     * Streams the file as the raw POST body, with its MIME type and the computed name in the Slug
     * header. It then reads the whole reply and hands it to updateLastUploadedImageUrl. An HTTP
     * error status makes getInputStream throw, and that message is returned.
     */
    private static String addPhotoWithoutMetadata(String url, File mediaFile, String imagename,
			String contentType) {
		try{
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Authorization", "GoogleLogin auth=" + authToken);
        conn.setRequestProperty("Content-type", contentType);
        conn.setRequestProperty("Slug",imagename);
        byte[] buff = new byte[8192];
        FileInputStream is = new FileInputStream(mediaFile);
        OutputStream os = conn.getOutputStream();
        int c = 0;
        // read() may return fewer bytes than the buffer before the end, and -1 at end of file
        while((c = is.read(buff)) != -1) {
           os.write(buff,0,c);
        }
        is.close();
        os.flush();
        os.close();

        // Reply lines are joined without newlines, which makes no difference to parsing the XML.
        String response = "";
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String buffer = "";
        while((buffer = br.readLine()) != null) {
            response += buffer;
        }
        br.close();
		Log.v("PICASA", "upload response: " + response);
        String error = updateLastUploadedImageUrl(response);
		if (error != null) return error;
        }
        catch(IOException e) {
             String error = "picture upload exception: " + e.getMessage();
  	         return error;  	
        }
        return null;
	}


	/**
	 * Parses the upload reply. The src attribute of the first <content> element becomes
	 * lastUploadedImageUrl, and the text of the first <id> in document order becomes
	 * lastUploadedImagePicasaUrl. If either element is missing, the call throws, only
	 * lastUploadedImageUrl is cleared, and the message is returned.
	 */
	static String updateLastUploadedImageUrl(String xmlresponse){
		try{
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    InputSource is = new InputSource();
		    is.setCharacterStream(new StringReader(xmlresponse));
		    Document doc = db.parse(is); 
		    Element con = (Element)doc.getElementsByTagName("content").item(0);
		    String resp = con.getAttribute("src");
		    // extract picture URLs from the content src attribute and from the id tag of the response
		    lastUploadedImageUrl = resp;
		    resp = doc.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue();
			Log.v("PICASA", "got Picasa url for image: " + resp);
		    lastUploadedImagePicasaUrl = resp;
		    return null;
		}
		catch (Exception e){
			String error =  " updateLastUploadedImageUrl Exception: " + e.getMessage();
			Log.e("PICASAUPLOAD", error);
			lastUploadedImageUrl = null;
			return error;
		}
	}

	/**
	 * Cuts the path from the last occurrence of the first four characters of
	 * Constants.LDI_FG_Image and prefixes the timestamp and '_'. For example, timestamp "1700" and
	 * path ".../XXXX_l.jpg", where XXXX is that prefix, give "1700_XXXX_l.jpg". If the prefix is
	 * absent, lastIndexOf returns -1 and substring throws.
	 */
	static String returnImageName(String timestamp, String path) {
		int position = path.lastIndexOf(Constants.LDI_FG_Image.substring(0, 4));
        return timestamp + "_" + path.substring(position);
	}


	/**
	 * Sends an HTTP DELETE to the photo URL. If-Match "*" matches any current version of the
	 * entry, and only a 200 reply counts as success.
	 */
	public static String removeImage(String username, String photo_url){
		Log.v("PICASAUPLOAD", "removing image:" + photo_url);
		HttpClient httpclient = new DefaultHttpClient();
	    HttpDelete httpdel = new HttpDelete(photo_url);
	    try {
	        httpdel.setHeader("Authorization", "GoogleLogin auth=" + authToken);
	        httpdel.setHeader("GData-Version", "2");
	        httpdel.setHeader("If-Match", "*");
	        HttpResponse response = httpclient.execute(httpdel);
	        if (response.getStatusLine().getStatusCode()== HttpStatus.SC_OK){
        		return null;
	        }
	        else{
   	    		boolean debugMode = false;
   	        	if (debugMode){
		        	InputStream input = response.getEntity().getContent();
			        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			        String line = "";
			        while ((line = reader.readLine()) !=  null) {
			        		Log.v("PICASA","delete response:" + line);
			        }
			        input.close();
			        reader.close();
	        	}	
	        	return "picture delete response: " + response.getStatusLine().getStatusCode()
						+ " # " + response.getStatusLine().getReasonPhrase();

	        }
	  } catch (Exception e) {
		  // Logs the message and then the stack trace one frame per line before returning the
		  // error text.
		  Log.e("PICASAUPLOAD", "picture delete exception: " + e.getMessage());
	          StackTraceElement[] list = e.getStackTrace();
	          Log.e("PICASAUPLOAD", e.toString()+"\n\n");
	          Log.e("PICASAUPLOAD", "--------- Stack trace ---------\n\n");
	         for (int i = 0; i < list.length; i++) {
	             Log.e("PICASAUPLOAD", "    "+ list[i].toString() + "\n");
	         }
	         Log.e("PICASAUPLOAD", "-------------------------------\n\n");
	         return "picture delete exception: " + e.getMessage();
	  }
			
	}
  
}
