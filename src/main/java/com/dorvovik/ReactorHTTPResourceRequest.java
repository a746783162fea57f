package com.dorvovik;

import com.dorvovik.net.ClientInfoPacket;
import com.dorvovik.net.PropertyPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.net.ResourcePacket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to request a resource over HTTP.
 */
public class ReactorHTTPResourceRequest {

	/** URL where the request is sent. */
	private String requestURL;

	/** Name of the section that is invoked if the request is completed
	 *  successfully. */
	private String successTarget;

	/** Name of the section that is invoked if the request fails. */
	private String failTarget;

	/** The section that the request originates from. */
	private ReactorSection sourceSection;

	/** The id of the resource to be requested. */
	private String resourceId;


	/**
	 * Creates a new HTTP resource reqeust with the specified resource id and
	 * request URL.
	 * @param url the request URL
	 * @param resource_id the resource id
	 */
	public ReactorHTTPResourceRequest(String url, String resource_id) {
		this.requestURL = url;
		this.resourceId = resource_id;
	}


	/**
	 * Returns the request URL.
	 * @return the request URL
	 */
	public String getRequestURL() {
		return this.requestURL;
	}

	/**
	 * Sets the request URL.
	 * @param req_url the request URL
	 */
	public void setRequestURL(String req_url) {
		this.requestURL = req_url;
	}


	/**
	 * Returns the name of the next section to be invoked if the request completes successfully.
	 * @return the target section name if the request is successful
	 */
	public String getSuccessTarget() {
		return this.successTarget;
	}

	/**
	 * Sets the name of the next section to be invoked if the request completes successfully.
	 * @param success_target the target section name if the request is successful
	 */
	public void setSuccessTarget(String success_target) {
		this.successTarget = success_target;
	}


	/**
	 * Returns the name of the next section to be invoked if the request fails.
	 * @return the target section name if the request fails
	 */
	public String getFailTarget() {
		return this.failTarget;
	}

	/**
	 * Sets the name of the next section to be invoked if the request fails.
	 * @param fail_target the target section name if the request fails
	 */
	public void setFailTarget(String fail_target) {
		this.failTarget = fail_target;
	}


	/**
	 * Gets the section that originates the reqeust.
	 * @return the source section
	 */
	public ReactorSection getSection() {
		return this.sourceSection;
	}

	/**
	 * Sets the section that originates the reqeust.
	 * @param section the source section
	 */
	public void setSection(ReactorSection section) {
		this.sourceSection = section;
	}


	/**
	 * Gets the client properties as a JSON string.
	 * @return the client properties JSON string
	 */
	public String getClientPropertiesJSONString() {
		JSONObject json = new JSONObject();
		ClientInfoPacket cip = Re4ctorApplication.currentApp.getClientInfoPacket();
		ReactorPacket[] packets = cip.getNestedPackets();
		for (int i = 0; i < packets.length; i++) {
			if (packets[i] instanceof PropertyPacket) {
				PropertyPacket pp = (PropertyPacket) packets[i];
				try {
					json.put(pp.getPropertyName(), pp.getPropertyValue());
				} catch (JSONException e) {}
			}
		}
		return json.toString();
	}


	/**
	 * Utility method for getting the resource last modified time.
	 * @return the last modfied time in millis
	 */
	private long getResourceLastModified() {
		MidpResource mr = getSection().getReactorController().getResource(this.resourceId, true, true);
		return mr.getLastModified();
	}


	/**
	 * Utility method to notify the reactor controller that the resource has
	 * been successfully reqeusted and downloaded. The resource data may also not have been
	 * downloaded if it is not modfied.
	 * @param rp a resource packet with the resource id, last modified time and possibly
	 * the resource data as well
	 */
	private void resourceDownloaded(ResourcePacket rp) {
		getSection().getReactorController().resourceArrived(rp);
	}


	/**
	 * Does the request in a background thread.
	 */
	public void startRequest() {
		// The download runs on its own thread; targets are posted back to the UI thread of the
		// section's root activity.
		Thread thr = new Thread() {
			public void run() {
				try {
					doRequest();
				} catch (Exception e) {
					Console.println("Could not perform HTTP resource reqeust", e);

					// Every exception, including a missing section or an unreadable response, ends
					// in the fail target.
					invokeTarget(failTarget);
				}
			}

			public void invokeTarget(String target) {
				if (target != null) {
					getSection().getReactorController().getRootActivity()
						.runOnUiThread(
							new Runnable() {
								public void run() {
									try {
										// getSection() is read again when the posted task runs, so
										// it sees the section set at that time.
										getSection().invokeTarget(target);
									} catch (Exception e) {
										Console.println("Could not invoke target", e);
									}
								}
							}
						);
				}
			}

			/**
			 * Performs the request and waits for the response.
			 * @throws Exception if an error occurs
			 */
			public void doRequest() throws Exception {
				// Date format used to create HTTP If-Modified-Since header values.
				SimpleDateFormat http_date_sdf =
					new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
				// HTTP dates must be in GMT with English day and month names, which is why
				// Locale.US and the GMT zone are set.
				http_date_sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

				Console.println("Performing request " + requestURL + " for resource: " + resourceId);

				String url_str = requestURL;
				if (!url_str.endsWith("/")) {
					url_str += "/";
				}
				url_str += resourceId;

				HttpURLConnection conn =
					(HttpURLConnection) new URL(url_str).openConnection();

				try {
					// Set client properties
					conn.setRequestProperty("Reactor-Client-Properties", getClientPropertiesJSONString());

					// Check if we need to send a If-Modified-Since header.
					if (getResourceLastModified() > 0) {
						// Sending the cached time lets the server answer 304 rather than resending
						// unchanged data; with no cached copy (time 0 or less) the full resource
						// is always requested.
						conn.setRequestProperty("If-Modified-Since", http_date_sdf.format(getResourceLastModified()));
					}

					// The request is sent on this call; all request properties must be set before
					// it.
					int response_code = conn.getResponseCode();
					Console.println("Resource downloaded with response code " + response_code);
					if (response_code == HttpURLConnection.HTTP_NOT_MODIFIED) {
						Console.println("HTTP resource not modified");

						// On 304 no body is read; the packet carries only the id and the server's
						// Last-Modified, or -1 if that header is absent.
						long last_modified = conn.getHeaderFieldDate("Last-Modified", -1);
						ResourcePacket rp = new ResourcePacket(resourceId, last_modified);

						resourceDownloaded(rp);
						invokeTarget(successTarget);
						return;
					} else if (response_code != HttpURLConnection.HTTP_OK) {
						invokeTarget(failTarget);
						return;
					}

					// Read the resource data
					ByteArrayOutputStream bout = new ByteArrayOutputStream();

					// The whole body is collected in memory before it is handed on, so peak memory
					// is about the resource size.
					byte[] buf = new byte[50000];
					InputStream is = conn.getInputStream();
					int rcount = is.read(buf);
					while (rcount != -1) {
						bout.write(buf, 0, rcount);

						rcount = is.read(buf);
					}
					byte[] res_data = bout.toByteArray();

					// An empty 200 body is treated as a failure so that a blank resource never
					// replaces the cached copy.
					if (res_data.length == 0) {
						Console.println("HTTP resource empty");

						// Do not store empty resources.
						invokeTarget(failTarget);
						return;
					}
					// -1 marks an unknown modification time when the server sends no Last-Modified
					// header.
					long last_modified = conn.getHeaderFieldDate("Last-Modified", -1);
					ResourcePacket rp = new ResourcePacket(resourceId, res_data, last_modified);

					resourceDownloaded(rp);
					invokeTarget(successTarget);
				} finally {
					conn.disconnect();
				}
			}

		};

		thr.start();
	}


}
