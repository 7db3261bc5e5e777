/*
 * Fetches a user's active tasks from a task service over HTTP and turns them into AmsTask objects.
 * getTasks reads the service URL from configuration and posts the user name, password and a fixed
 * action as a UTF-8 form. It reads the whole response body into memory, parses it as a JSON object
 * and hands each element of its CONTENT array to convert. The two date formats are shared static
 * state, and convert is synchronized so that only one thread uses them at a time.
 */
package com.telrito.dfc.mgr.mda;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AmsTaskMgr {

	/**
	 * Configuration key for the service URL, read through MppContext; getTasks throws before any
	 * request when the value is empty.
	 */
	public static final String CONF_AMS_HTTP_URL = "com.telrito.mda.ams.http";
	private static final String KEY_CONTENT = "CONTENT";
	private static final String KEY_ID = "ID";
	private static final String KEY_NAME = "NAME";
	private static final String KEY_CREATE_TIME = "CREATE_TIME";
	private static final String KEY_LAST_MODIFIED = "LAST_MODIFIED";
	private static final String KEY_START_DATE = "START_DATE";
	private static final String KEY_IMPORTANCE = "IMPORTANCE";
	private static final String KEY_STORY_POINT = "STORY_POINT";
	private static final String KEY_NOTES = "NOTES" ;
	private static final String KEY_DEMO ="DEMO";
	
	/**
	 * Sent as the "action" form field to name the remote call.
	 */
	private static final String ACTION = "Task.getActiveTasksOfUser";
	/**
	 * SimpleDateFormat keeps parse state, so these shared instances are used only inside the
	 * synchronized convert.
	 */
	private static final DateFormat timeSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final DateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Returns an empty list when the response body is empty. Any network, JSON or parse failure
	 * propagates, so a single malformed task aborts the whole call rather than being skipped.
	 */
	public static List<AmsTask> getTasks(String userName, String pwd) throws Exception{
		String sAmsUrl = MppContext.getString(CONF_AMS_HTTP_URL);
		if(ToolUtilities.isStringEmpty(sAmsUrl)) throw new Exception("There are no ams http config");
		List<AmsTask> tasks = new ArrayList<AmsTask>();
		BufferedInputStream in = null;
		ByteArrayOutputStream out = null;	
	    try{
	        HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(sAmsUrl); 
		    List <NameValuePair> nvps = new ArrayList <NameValuePair>();
	        nvps.add(new BasicNameValuePair("NAME", userName));
	        nvps.add(new BasicNameValuePair("PASSWORD", pwd));
	        nvps.add(new BasicNameValuePair("action", ACTION));
	        httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            out = new ByteArrayOutputStream();
            in = new BufferedInputStream(entity.getContent());
            // Reads the body in chunks of up to 10 KB; read returns -1 at end of stream, and only
            // the count of bytes it reports is copied from each chunk.
            byte []b = new byte [1024*10];
            int offset;
            while((offset=in.read(b))>-1){
            	out.write(b, 0, offset);
            }
            String s = new String(out.toByteArray(), "UTF-8");
            if(!ToolUtilities.isStringEmpty(s)){
            	JSONObject json= JSONObject.fromObject(s);
            	// The CONTENT array is converted element by element in order, so the list keeps
            	// the service's ordering.
            	JSONArray jsonArray=json.getJSONArray(KEY_CONTENT);
            	int len = jsonArray.size();
            	for(int i=0; i<len; i++){
            		tasks.add(convert(jsonArray.getJSONObject(i)));
            	}
            }
	    }finally{
	        // Runs whether parsing succeeded or failed; both streams may still be null if the
	        // failure came before they were opened.
	        Utils.close(in);
	        Utils.close(out);
	    }
	    return tasks;
	}
	
	/**
	 * ID, name, both timestamps, start date, importance and story point are read without a
	 * presence check, so a missing key or a badly formatted value throws and ends the whole fetch.
	 * Timestamps use the "yyyy-MM-dd HH:mm:ss" pattern and the start date uses "yyyy-MM-dd". Story
	 * point is read as text and parsed, so "2.5" becomes 2.5f.
	 */
	private static synchronized AmsTask convert(JSONObject o) throws ParseException{
		AmsTask task = new AmsTask();
		task.setID(o.getString(KEY_ID));
		task.setName(o.getString(KEY_NAME));
		task.setCreateTime(new Timestamp(timeSdf.parse(o.getString(KEY_CREATE_TIME)).getTime()));
		task.setLastModified(new Timestamp(timeSdf.parse(o.getString(KEY_LAST_MODIFIED)).getTime()));
		task.setStartDate(dateSdf.parse(o.getString(KEY_START_DATE)));
		task.setImportance(o.getInt(KEY_IMPORTANCE));
		task.setStoryPoint(Float.parseFloat(o.getString(KEY_STORY_POINT)));
		// Notes and demo are optional: when the key is absent the field stays null, which getDesc
		// prints as the empty default.
		if(o.get(KEY_NOTES)!=null) task.setNotes(o.getString(KEY_NOTES));
		if(o.get(KEY_DEMO)!=null) task.setDemo(o.getString(KEY_DEMO));
		return task;
	}
	
	/**
	 * Runs one request with fixed credentials, discards the result and prints the stack trace of
	 * any failure.
	 */
	public static void main(String[] args){
		 try {
			getTasks("aa", "aa");
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
}
