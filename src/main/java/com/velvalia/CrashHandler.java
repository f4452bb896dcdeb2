/*
 * Handles uncaught exceptions by building a text report: app version and every Build field as
 * key=value lines, then the exception's stack trace and those of each chained cause. The report is
 * appended to a file under logDir and posted to uploadUrl when each is set. The exception is then
 * passed on to the default handler that was in place when this object was constructed. deviceInfo
 * is refilled on each crash, and repeated keys overwrite earlier values.
 */
package com.velvalia;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private String tag=this.getClass().getSimpleName();
	
	//系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context; 
	
	private String logDir=null;
	private String uploadUrl=null;
	
	/**
	 * Keys are "versionName", "versionCode" and the name of each Build field; all values are
	 * stored as strings.
	 */
	private Map<String ,String > deviceInfo=new HashMap<String ,String>();
	
	public CrashHandler(Context context,String logDir,String uploadUrl){
		this.context=context;
		this.logDir=logDir;
		this.uploadUrl=uploadUrl;
		
		// Captured at construction, so it is whatever default handler exists at that moment.
		defaultHandler=Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		
		collectDeviceInfo(context);
		
		StringBuffer sb=new StringBuffer();
		// HashMap iteration order is unspecified, so the order of report lines can vary.
		for(Map.Entry<String, String> entry : deviceInfo.entrySet()){
			sb.append(entry.getKey()+"="+entry.getValue()+"\n");
		}
		
		Writer writer=new StringWriter();
		PrintWriter printWriter=new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause=ex.getCause();
		// Walks the getCause chain until it runs out, printing each cause's trace into the same
		// writer.
		while(cause!=null){
			cause.printStackTrace(printWriter);
			cause=cause.getCause();
		}
		printWriter.close();
		
		sb.append(writer.toString());
		
		// A null logDir or uploadUrl turns that output off; both, one or neither may run.
		if(logDir!=null){
			writeToFile(sb.toString(), "stack.trace");
		}
		if(uploadUrl!=null){
			uploadToServer(sb.toString(), "stack.trace");			
		}
		
		// Forwarding lets the earlier default handling still run after the report is saved.
		defaultHandler.uncaughtException(thread, ex);
	}
	public void collectDeviceInfo(Context context){
		try{
			PackageManager pm=context.getPackageManager();
			PackageInfo pi=pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if(pi!=null){
				// A missing versionName is stored as the text "null" so the map never holds a null
				// value.
				String versionName=pi.versionName==null?"null":pi.versionName;
				String versionCode=pi.versionCode+"";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		}
		catch(PackageManager.NameNotFoundException e){
			Log.e(tag, "an error occured when collect package info",e);
		}
		// Reads the static fields of Build by reflection; each field is in its own try, so a
		// failing field, such as one whose value is null, is logged and the rest are still
		// collected.
		Field[] fields=Build.class.getDeclaredFields();
		for(Field field:fields){
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
			} catch (Exception e) {
				Log.e(tag,"an error occured when collect crash info",e);
			}
		}
	}
	private void writeToFile(String input,String fileName){
		
		String time=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date(
				System.currentTimeMillis()));
		
		String message="\n=== "+time+" ===";
		
		try {
			// The writer opens in append mode, so each crash adds to one stack.trace file,
			// preceded by a timestamp header line.
			BufferedWriter writer=new BufferedWriter(new FileWriter(logDir+"/"+fileName,true));
			writer.write(message);
			writer.write(input);
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a form-encoded UTF-8 POST with "filename" and "stacktrace" fields; the response is
	 * ignored and errors are only printed.
	 */
	private void uploadToServer(String input,String fileName){
		HttpClient httpClient=new DefaultHttpClient();
		HttpPost postRequst=new HttpPost(uploadUrl);
		
		List<NameValuePair> postEntity = new ArrayList<NameValuePair>();
		postEntity.add(new BasicNameValuePair("filename",fileName));
		postEntity.add(new BasicNameValuePair("stacktrace",input));
		
		try {
			postRequst.setEntity(new UrlEncodedFormEntity(postEntity,HTTP.UTF_8));
			httpClient.execute(postRequst);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
}
