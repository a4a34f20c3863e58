/*
 * Checks a remote endpoint for a newer plugin package, then downloads and hands it to the system
 * package installer. apkUpdater gathers device and installed-version details, posts them as a
 * form, compares the returned VERSION with the local one and runs the caller's callback when the
 * server's is newer. downloadApk then streams the file at the returned URL to local storage. The
 * download loop writes totalSize and downedSize, which a timer reads to drive a progress dialog.
 * The main-thread handler shows toasts and creates or cancels that dialog, so UI work posted from
 * the download thread runs on the main looper.
 */
package com.galtaria.plugin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.galtaria.util.LoggerHelper;
import com.galtaria.util.PackageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CheckApkUpdater {
	public Context context;
	public String clientVersion;// 客户端安全控件版本号
	public String imei;
	public String imsi;
	public String mtype;// 手机型号
	public String mtyb;// 手机品牌
	public String numer;
	public String serverVersion;
	public String release;
	public ProgressDialog progressDialog;
	public static String path = "/sdcard/bestpayplugin/";
	public static final int MESSAGE_SHOW_UPDATE_DIALOG = 1;
	public final int MESSAGE_SHOW_UPDATE_DOWLOAD = 5;
	public final int MESSAGE_SHOW_DOWNLOAD_PROGRESS = 2;
	public final int MESSAGE_CANCEL_PROGRESS_DIALOG = 3;
	public final int MESSAGE_INTERNET_EXCEPTION = 4;
	public UrlEncodedFormEntity entity;
	/**
	 * Endpoint that receives the update-check form post, not the package itself; the package
	 * location arrives later in the response's URL field.
	 */
	public final String downloadURL = "https://client.paysvc.example/MEPF_INF2/httppost/";
	
	public String url;
	/**
	 * Both counters are written by download() and polled by the timer in alertProgressDialog(), so
	 * the dialog tracks bytes as they arrive.
	 */
	public int totalSize=0;
	public int downedSize = 0;
	public CheckApkUpdater(Context context) {
		this.context = context;
	}
	
	/**
	 * Uses totalSize as the bar maximum, so it must run after download() has read the content
	 * length, which the handler ordering guarantees. Every 200 ms the timer copies downedSize into
	 * the bar, and it stops once progress equals the maximum. For example, with a 2048-byte body
	 * the dialog is cancelled on the first tick after all 2048 bytes are counted.
	 */
	public void alertProgressDialog() {
		progressDialog = new ProgressDialog(context);

		progressDialog.setTitle("下载进度");
		progressDialog.setMax(totalSize);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		progressDialog.show();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				progressDialog.setProgress(downedSize);
				if(progressDialog.getMax() == progressDialog.getProgress()) {
					handler.sendEmptyMessage(MESSAGE_CANCEL_PROGRESS_DIALOG);
					timer.cancel();
				}
			}
		}, 200, 200);
	}
	
	public boolean b;
	
	/**
	 * Returns false only when the server's version is not newer than the installed one. Every
	 * other outcome returns true: a non-"000000" ERRORCODE, a non-200 status, missing URL or
	 * VERSION, any exception, or a newer version after the callback has run.
	 */
	public boolean apkUpdater(Context context,CallBack callBack) {
		// Fills imsi, mtype and clientVersion, which the form parameters below read.
		this.getInfo(context);
		String returns = "";
		InputStream is = null;
		DefaultHttpClient httpClient;
		// 验证证书
		X509HostnameVerifier hnv = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		sslSocketFactory.setHostnameVerifier(hnv);
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		// 发送参数与后去网页结果代码
		DefaultHttpClient client = new DefaultHttpClient();
		SingleClientConnManager cm = new SingleClientConnManager(client.getParams(),
				schemeRegistry);
		httpClient = new DefaultHttpClient(cm, client.getParams());
		HttpsURLConnection
				.setDefaultHostnameVerifier(hnv);
		// 验证信息组织成entity
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "clientupdateAndApplist"));
		params.add(new BasicNameValuePair("CHANNELID", "000000"));
		params.add(new BasicNameValuePair("TYPE", "08"));
		params.add(new BasicNameValuePair("IMSI", imsi));
		params.add(new BasicNameValuePair("CURRENTVERSION", clientVersion));
		params.add(new BasicNameValuePair("SYSTEM", "android"));
		params.add(new BasicNameValuePair("SYSVERSION", "4.3"));
		params.add(new BasicNameValuePair("PHONE", mtype));
		params.add(new BasicNameValuePair("PRODUCTNO", ""));
		params.add(new BasicNameValuePair("WIDGETVER", ""));
		params.add(new BasicNameValuePair("MAXRECORD", ""));
		params.add(new BasicNameValuePair("STARTRECORD", ""));
		params.add(new BasicNameValuePair("LOCATION", ""));
		try {
			entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			LoggerHelper.d("geek", params + "");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		HttpPost httpPost = new HttpPost(downloadURL);
		httpPost.setEntity(entity);
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				returns = EntityUtils.toString(httpEntity);
				// Strips the "returns:" prefix so the rest of the body parses as JSON.
				returns = returns.replace("returns:", "");
				JSONObject jObject = new JSONObject(returns);
				String errorcode = jObject.getString("ERRORCODE");
				if(!"000000".equals(errorcode)) {
					handler.sendEmptyMessage(MESSAGE_INTERNET_EXCEPTION);
					return true;
				}
				if(!jObject.isNull("URL") && !jObject.isNull("VERSION")){
					isoptional = jObject.getString("ISOPTIONAL");
					forceupgrade = jObject.getString("FORCEUPGRADE");
					url = jObject.getString("URL");
					serverVersion = jObject.getString("VERSION");
					
					// Compares dotted versions part by part, treating missing parts as "0".
					// Numeric parts compare as BigInteger, others as strings. For example, server
					// "1.10.0" against client "1.9" gives 1 = 1, then 10 > 9, so x > 0. "1.0"
					// against "1" ends at x = 0, so no update is offered.
					String[] s = serverVersion.split("\\."), c = clientVersion.split("\\.");
					int x = 0;
					for (int i = 0; x == 0 && i < Math.max(s.length, c.length); i++) {
						String a = i < s.length ? s[i] : "0", b = i < c.length ? c[i] : "0";
						x = a.matches("\\d+") && b.matches("\\d+") ? new BigInteger(a).compareTo(new BigInteger(b)) : a.compareTo(b);
					}
					
					if (x > 0) {
						// The callback is where the caller decides whether to start downloadApk();
						// this method does not download anything itself.
						callBack.execute();
					} else {
						return false;
					}
				}
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(MESSAGE_INTERNET_EXCEPTION);
		} finally {
			try {
				if (is != null)
					is.close();
				// Shuts down the single-connection manager so each check starts with a new
				// connection.
				httpClient.getConnectionManager().shutdown();
			} catch (IOException e) {
			}
		}
		return true;
	}
	
	/**
	 * Relies on url having been set by a successful apkUpdater() call. It blocks on network I/O,
	 * so it belongs off the main thread. Failures cancel any open dialog instead of propagating.
	 */
	public void downloadApk() {
		try {
			download(url,path,"bestpayplugin.apk");
		} catch (ClientProtocolException e) {
			handler.sendEmptyMessage(MESSAGE_CANCEL_PROGRESS_DIALOG);
			e.printStackTrace();
		} catch (IOException e) {
			handler.sendEmptyMessage(MESSAGE_CANCEL_PROGRESS_DIALOG);
			e.printStackTrace();
		}
	}
	
	/**
	 * Every UI action goes through this handler so that calls from the download thread reach the
	 * main looper. Messages other than the three handled codes are ignored.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case MESSAGE_INTERNET_EXCEPTION:
				Toast.makeText(context, "获取网络异常，请检查网络连接", Toast.LENGTH_LONG).show();
				break;
			case MESSAGE_SHOW_DOWNLOAD_PROGRESS:{
				alertProgressDialog();
			}
				break;
			case MESSAGE_CANCEL_PROGRESS_DIALOG: 
				if (progressDialog != null)
					progressDialog.cancel();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * totalSize is taken before the status check, so the dialog maximum reflects the response
	 * length. The progress message is posted before any bytes are read, which lets the dialog
	 * appear while the loop runs. Returns null when the status is not 200, and the install intent
	 * is started only after the whole body is written.
	 */
	public File download(String url,String filepath, String filename) throws ClientProtocolException,
			IOException {
		InputStream in = null;
		FileOutputStream out = null;
		File file = null;
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			HttpEntity entityHttp = response.getEntity();
			totalSize = (int) entityHttp.getContentLength();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Resets the count so a repeated download does not start from the previous total.
				downedSize = 0;
				handler.sendEmptyMessage(MESSAGE_SHOW_DOWNLOAD_PROGRESS);
				in = response.getEntity().getContent();
				File dir = new File(filepath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				file = new File(filepath, filename);
				
				if (!file.exists()) {
					file.createNewFile();
				}
				out = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					// Each 1024-byte (or shorter final) chunk is added here, which is the value
					// the timer pushes into the bar.
					downedSize += len;
				}
				
				install(file,context);
			}
		} finally {
			if (out != null)
				out.close();
			if (in != null)
				in.close();
			client.getConnectionManager().shutdown();
		}
		return file;
	}
	
	private String isoptional;
	private String forceupgrade;
	
	TelephonyManager mTm = null;
	
	/**
	 * A missing telephony service or a refused IMSI read leaves imsi empty instead of failing the
	 * check. If the package lookup returns null or throws, clientVersion becomes "0.0.0", so any
	 * numeric server version with a non-zero part compares as newer.
	 */
	public void getInfo(Context context) {
		try {
			mTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = mTm.getSubscriberId();
		} catch (Exception ex) {
			imsi = "";
		}
		mtype = Build.MODEL; // 手机型号
		mtyb = Build.BRAND;// 手机品牌
		release = Build.VERSION.RELEASE;
		try {
			clientVersion = PackageUtils.getPackageVersionName(context.getPackageManager(), "com.chinatelecom.bestpayplugin");
			if(clientVersion == null) {
				clientVersion = "0.0.0";
			}
		}catch (Exception e) {
			e.printStackTrace();
			clientVersion = "0.0.0";
		}
	}
	
	/**
	 * Opens the saved file with the package-archive MIME type, which hands the actual install to
	 * the system installer activity.
	 */
	public static void install(File file, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
