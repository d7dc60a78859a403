/*
 * Acts as the app's single HTTP client for a content-sharing server, with upload, status, delete,
 * metadata, thumbnail and download calls. Each public operation opens a fresh connection to the
 * address selected by addressIndex, sends the stored user name and password as request headers
 * under "/v1.0/" plus the endpoint, closes the connection and returns the HTTP status. If an
 * exception is caught, it returns the status reached so far, or 0 if no response arrived, and
 * setNewIp may then move to the next address. init must run before any request, because
 * getConnection reads the address list it stores.
 */
package com.oblezo.android.pico.contentsharing;

import android.net.ConnectivityManager;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.data.IPHolder;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSManager {

	public static final String TAG = "CSManager";
	private String userName;
	private String password;
	
	/**
	 * Path segment inserted after "/v1.0/" in every request path.
	 */
	private String endPoint;
	/**
	 * Candidate servers tried in turn. init stores the caller's list itself, not a copy.
	 */
	private List<IPHolder> addresses;
	/**
	 * Position in addresses used by getConnection. Only setNewIp advances it, and init does not
	 * reset it.
	 */
	private int addressIndex;
	
	private static CSManager instance;
	
	/**
	 * The instance is created on the first call and reused after that. Configuration comes only
	 * from init.
	 */
	public static CSManager getInstance() {
		if (instance == null) {
			instance = new CSManager();
		}	
		return instance;
	}
	
	private CSManager() {		
	}
	
	/**
	 * Can be called again to reconfigure. The current address position is kept, so the new list
	 * must have more entries than the current index.
	 */
	public void init(String endPoint, List<IPHolder> addresses, String userName, String password) {
		this.endPoint = endPoint;
		this.userName = userName;
		this.password = password;
		this.addresses = addresses;
	}
	
	@SuppressWarnings("deprecation")
	public int uploadContent(String path, String description, String type, String format, ContentSharingMessage.ContentSharingMessageDetails details, CountingMultipartRequestEntity.ProgressListener listener) {
		// Stays 0 if the failure happens before execute returns. setNewIp treats 0 as an
		// unreachable server.
		int status = 0;
		try{
			Log.d(TAG, "uploadContent: " + path);
			HttpConnection connection = getConnection();
			connection.open();

			PostMethod post = new PostMethod();
			File file = new File(path);
			String fileName = file.getName();
			List<Part> parts = new ArrayList<Part>();
			// The file part is sent under the file's own name, and that name later identifies the
			// content in getStatus and in details.
			parts.add(new FilePart(fileName, file));
			if (description != null) {
				parts.add(new StringPart("description", description));
			}
			if (type != null) {
				parts.add(new StringPart("type", type));
			}
			if (format != null) {
				parts.add(new StringPart("format", format));
			}
			
			MultipartRequestEntity multiPart = new MultipartRequestEntity(parts.toArray(new Part[parts.size()]), post.getParams());
			Log.d(TAG,"file.length() "+ file.length());
			// Wraps the multipart body so that the listener can be told about upload progress.
			CountingMultipartRequestEntity countingMultipartRequestEntity = new CountingMultipartRequestEntity(multiPart, listener);
			post.setRequestEntity(countingMultipartRequestEntity);
			
			post.addRequestHeader("userName", userName);
			post.addRequestHeader("password", password);
			String fullPath = "/v1.0/" + endPoint + "/uploadContent";
			post.setPath(fullPath);
			HttpState state = new HttpState();
			
			status = post.execute(state, connection);
			String accessToken = null;
			Header accessTokenHeader = post.getResponseHeader("accessToken");
			if (accessTokenHeader != null) {
				accessToken = accessTokenHeader.getValue();
			}
			
			Log.d(TAG, "receieved status:"+status+" , accessToken received:"+(accessToken != null));

			// Closed before polling because each getStatus call opens its own connection.
			connection.close();
			if (accessToken != null) {
				// poll until the server has finished processing the upload
				status = getStatus(accessToken, fileName);
				Log.d(TAG, "getStatus status  "+ status);
				// Only numbers the poll attempts in the log. The first poll has already happened,
				// so the loop starts at 2.
				int counter = 2;
				while (status == HttpStatus.SC_ACCEPTED) {
					Thread.sleep(1000);
					status = getStatus(accessToken, fileName);
					Log.d(TAG, counter + ": getStatus status  ="+status);
					counter++;
				}
				
				
			}
			// Runs whether or not a token came back, so accessToken may be set to null here.
			details.setContentId(fileName);
			details.setAccessToken(accessToken);
			details.setDescription(type);
		}catch (Exception e) {
			// The status may already hold a real code if the failure came later, for example an
			// interrupted sleep after a 202. Then only a 5xx code rotates the address.
			setNewIp(status);
			Log.d(TAG, "ERROR: "+e);
		}
		
		return status;
	}

	/**
	 * Sends one status query. uploadContent calls it repeatedly and reads 202 as still processing.
	 */
	public int getStatus(String accessToken, String fileName) {
		int status = 0;
		try {
			Log.d(TAG, "getStatus: "+fileName);
			HttpConnection connection = getConnection();
			connection.open();
			HttpState state = new HttpState();
			GetMethod getStatus = new GetMethod();
			getStatus.setPath("/v1.0/" + endPoint + "/getStatus");
			getStatus.addRequestHeader("accessToken", accessToken);
			getStatus.addRequestHeader("fileName", fileName);
			getStatus.addRequestHeader("userName", userName);
			getStatus.addRequestHeader("password", password);
			status = getStatus.execute(state, connection);
			Log.d(TAG, "status: "+status);
			connection.close();
		} catch (Exception e) {
			setNewIp(status);
			Log.e(TAG, "ERROR", e);
		}
		return status;
	}
	
	/**
	 * Returns the server's status for the delete, or 0 if the request never completed.
	 */
	public int deleteContent(String accessToken, String fileName) {
		int status = 0;
		try {
			Log.d(TAG, "deleteContent: "+fileName);
			HttpConnection connection = getConnection();
			connection.open();
			HttpState state = new HttpState();
			DeleteMethod deleteMethod = new DeleteMethod();
			deleteMethod.setPath("/v1.0/" + endPoint + "/deleteContent");
			deleteMethod.addRequestHeader("accessToken", accessToken);
			deleteMethod.addRequestHeader("fileName", fileName);
			deleteMethod.addRequestHeader("userName", userName);
			deleteMethod.addRequestHeader("password", password);
			status = deleteMethod.execute(state, connection);
			Log.d(TAG, "status: "+status);
			connection.close();
			
		} catch (Exception e) {
			setNewIp(status);
			Log.e(TAG, "ERROR", e);
		}
		return status;
	}
	
	public int getMetaData(String accessToken, String fileName) {
		int status = 0;
		try {
			Log.d(TAG, "getMetaData: "+fileName);
			HttpConnection connection = getConnection();
			connection.open();
			HttpState state = new HttpState();
			GetMethod getMetadata = new GetMethod();
			getMetadata.setPath("/v1.0/" + endPoint + "/getMetaData");
			getMetadata.addRequestHeader("accessToken", accessToken);
			getMetadata.addRequestHeader("fileName", fileName);
			getMetadata.addRequestHeader("userName", userName);
			getMetadata.addRequestHeader("password", password);
			status = getMetadata.execute(state, connection);
			Log.d(TAG, "status: "+status);
			// A null body would make bodyToJson throw, and the catch block below would log the
			// error with status still holding the received code.
			String body = getMetadata.getResponseBodyAsString();
			// the parsed metadata is not used yet
			bodyToJson(body);
	
			connection.close();	
		}catch (Exception e) {
			setNewIp(status);
			Log.e(TAG, "ERROR", e);
		}
		return status;
	}
	
	public int getThumbnail(String accessToken, String fileName, CSThumbnailHolder th) {
		int status = 0;
		try {
			Log.d(TAG, "getThumbnail: "+fileName);
			HttpConnection connection = getConnection();
			connection.open();
			HttpState state = new HttpState();
			GetMethod getThumb = new GetMethod();
			getThumb.setPath("/v1.0/" + endPoint + "/getThumbnail");
			getThumb.addRequestHeader("accessToken", accessToken);
			getThumb.addRequestHeader("fileName", fileName);
			getThumb.addRequestHeader("userName", userName);
			getThumb.addRequestHeader("password", password);
			status = getThumb.execute(state, connection);
			Log.d(TAG, "status: "+status);
			// Thumbnail bytes are read only on 200. On other codes th is left unchanged.
			if (status == HttpStatus.SC_OK) {
				InputStream is = getThumb.getResponseBodyAsStream();
				th.thumbnail = toByteArray(is);
			}
			connection.close();
		}catch (Exception e) {
			setNewIp(status);
			Log.e(TAG, "ERROR", e);
		}
		return status;
	}
	
	
	public int getContent(String accessToken, String fileName, String destPath, CountingMultipartRequestEntity.ProgressListener listener, CSThumbnailHolder th) {
		int status = 0;
		try {
			Log.d(TAG, "getContent: "+fileName);
			HttpConnection connection = getConnection();
			connection.open();
			HttpState state = new HttpState();
			GetMethod getContent = new GetMethod();
			getContent.setPath("/v1.0/" + endPoint + "/getContent");
			getContent.addRequestHeader("accessToken", accessToken);
			getContent.addRequestHeader("fileName", fileName);
			getContent.addRequestHeader("userName", userName);
			getContent.addRequestHeader("password", password);
			status = getContent.execute(state, connection);
			Log.d(TAG, "status: "+status);
			
			if (status == HttpStatus.SC_OK) {
				InputStream inputStream = getContent.getResponseBodyAsStream();
				// When a holder is passed, the whole body is kept in memory and destPath and
				// listener are not used.
				if (th != null) {
					th.thumbnail = toByteArray(inputStream);
				} else if (!saveInputStreamToFile(inputStream, destPath, listener, getContent.getResponseContentLength())) {
					// Reports a failed local write as 0 even though the server answered 200.
					// Because no exception is raised, the address is not rotated.
					status = 0;
				}
			}
			connection.close();
		}catch (Exception e) {
			setNewIp(status);
			Log.e(TAG, "ERROR", e);
		}
		return status;
	}
	
	/**
	 * Replaces any existing file at destPath by copying the body in 1024-byte chunks. It gives the
	 * listener the running byte total and the declared length, which HttpClient reports as -1 when
	 * the length is unknown. Returns false if the file cannot be opened or written. The input
	 * stream is closed in every case.
	 */
	private boolean saveInputStreamToFile(InputStream inputStream, String destPath, CountingMultipartRequestEntity.ProgressListener listener, long length) {
		try {
	        File file = new File(destPath);
	        if (file.exists()) {
	            file.delete();
	        }
	 
	        OutputStream out = new FileOutputStream(file);
	        try {
	        	try {
	        		byte buf[] = new byte[1024];
	        		int len;
	        		int counter = 0;
	        		while((len=inputStream.read(buf))!=-1){
	        			out.write(buf, 0, len);
	        			if(listener != null) {
	        				counter+=len;
	        				listener.transferred(counter, length);
	        			}
	        		}
	        		// Flushed before the inner finally closes the file stream, so a flush error
	        		// still leads to a close and a false result.
	        		out.flush();
	        	} finally {
	        		out.close();
	        	}
	        } catch (Exception e) {
	        	Log.e(TAG, "ERROR", e);
	        	return false;
	        }
        } catch (FileNotFoundException e) {
			Log.e(TAG, "ERROR", e);
			return false;
        } finally {
            // Close the input stream
            try {
				inputStream.close();
			} catch (IOException e) {
				Log.e(TAG, "ERROR", e);
			}
        }
		return true;
	}
	
	/**
	 * Reads until the stream reports -1 and returns every byte read. Stream errors propagate to
	 * the caller's catch block.
	 */
	private byte[] toByteArray(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len = 0;
		while (len != -1) {
			len = inputStream.read(buf);
			if (len != -1) {
				byteStream.write(buf, 0, len);
			}
		}
		byteStream.close();	
		return byteStream.toByteArray();
	}
	
	/**
	 * Returns a JSONObject only for a body starting with "{". An array, any other text or a parse
	 * error gives null.
	 */
	private JSONObject bodyToJson(String body) {
		Object json = null;
		Log.d(TAG, "json body: "+body);
		try {
			if (body.startsWith("[")) {
				json = new JSONArray(body);
			} else if (body.startsWith("{")) {
				json = new JSONObject(body);
			}
		} catch (JSONException e) {
			Log.e(TAG, "ERROR", e);
			return null;
		}
		return json instanceof JSONObject ? (JSONObject) json : null;
	}
	
	/**
	 * Builds a new, unopened connection each time. An empty or missing address list makes this
	 * throw.
	 */
	private HttpConnection getConnection(){
		return new HttpConnection(addresses.get(addressIndex).ip, addresses.get(addressIndex).port);
		
	}
	
	/**
	 * Rotates only while the device reports a network connection, so that a local outage does not
	 * cycle through healthy servers. Example: three addresses at index 2 with error 502 gives
	 * (2+1) % 3 = 0.
	 */
	private void setNewIp(int errorCode) {
		ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(AndroidAdapter.getContext().CONNECTIVITY_SERVICE);
		if (NetworkUtils.isNetworkConnected(cm)) {
			
			// Only 0, meaning no response, or a 5xx code counts as a server fault. A 4xx code
			// keeps the current address.
			if ((errorCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR && errorCode < 600) || errorCode == 0) {
				addressIndex = ++addressIndex % addresses.size();
			}
		}
	}
}
