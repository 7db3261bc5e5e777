/*
 * Helpers for Spark job code: they render objects as log text, print RDD and DStream contents to
 * standard output with an optional cap, read an HDFS text file into one string, and set or read
 * environment variables. print dispatches on the runtime type to the matching variant, and every
 * variant ends in logString for each element.
 */
package com.telrito.dfc.spark;

import com.telrito.common.util.ToolUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaPairDStream;

public class SparkUtil {
	
	public static String logString(Object obj, boolean blEnter){
		if (obj == null) {
			return "";
		}
		try {
			StringBuffer sb = new StringBuffer();
			// Checked first so that pair RDD elements, which are Scala tuples, print with the
			// tuple's own toString. A primitive array fails the Object[] cast below and, like any
			// exception here, yields an empty string.
			if (obj != null && obj.getClass().getName().startsWith("scala.Tuple")) {
				return obj.toString();
			} else if (obj instanceof Collection) {
				return ToolUtilities.listToLog((Collection) obj, blEnter);
			} else if (obj instanceof Map) {
				return ToolUtilities.mapToLog((Map) obj, blEnter);
			} else if (obj.getClass().isArray()) {
				return ToolUtilities.arrayToLog((Object[]) obj, blEnter);
			} else if (obj instanceof Throwable) {
				return ToolUtilities.getExceptionStatck((Throwable) obj, true);
			} else {
				return "" + obj;
			}
		} catch (Throwable err) {
			return "";
		}
	}
	
	/**
	 * 打印RDD
	 * @param rdd
	 */
	public static void printRDD(JavaRDD rdd){
		printRDD(rdd,-1);
	}
	/**
	 * 打印RDD
	 * @param rdd
	 * @param limit 截取前limit条记录
	 */
	public static void printRDD(JavaRDD rdd,final int limit){
		// collect brings every element to the driver before the limit applies. A limit of zero or
		// less prints everything. With limit 3 the check passes for ipos 0 to 3, so four elements
		// print and a fifth triggers More and the return.
		List lst = rdd.collect();
		int ipos = 0;
		for(Object o: lst){
			if(limit>0&&ipos++>limit){
				System.out.println("More .... ");
				return ;
			}
			System.out.println(logString(o, false));
		}
	}
	
	/**
	 * 打印RDD
	 * @param rdd
	 */
	public static void printRDD(JavaPairRDD rdd){
		printRDD(rdd,-1);
	}
	
	/**
	 * 打印RDD
	 * @param rdd
	 * @param limit 截取前limit条记录
	 */
	public static void printRDD(JavaPairRDD rdd, final int limit){
		List lst = rdd.collect();
		int ipos = 0;
		for(Object o: lst){
			if(limit>0&&ipos++>limit){
				System.out.println("More .... ");
				return ;
			}
			System.out.println(logString(o, false));
		}
	}
	
	/**
	 * 打印Stream RDD
	 * @param rdd
	 * @param limit 截取前limit条记录
	 */
	public static void printStreamRDD(JavaRDD rdd, final int limit){
		// foreach runs on the executors with a deserialized copy of this function per task. So
		// ipos counts within one task, and the output goes to that executor's standard output, not
		// the driver's.
		rdd.foreach(new VoidFunction(){
			int ipos = 0;
			public void call(Object arg0) throws Exception {
				if(limit>0&&ipos++>limit){
					System.out.println("More .... ");
					return ;
				}
				System.out.println(logString(arg0, false));
			}
		});
	}
	/**
	 * 打印Stream RDD
	 * @param rdd
	 * @param limit 截取前limit条记录
	 */
	public static void printStreamRDD(JavaPairRDD rdd, final int limit){
		rdd.foreach(new VoidFunction(){
			int ipos = 0;
			public void call(Object arg0) throws Exception {
				if(limit>0&&ipos++>limit){
					System.out.println("More .... ");
					return ;
				}
				System.out.println(logString(arg0, false));
			}
		});
	}
	
	/**
	 * 打印Stream RDD
	 * @param rdd
	 */
	public static void printStreamRDD(JavaDStream rdd) {
		printStreamRDD(rdd,-1);
	}
	
	/**
	 * 打印Stream RDD
	 * @param rdd
	 * @param limit 截取前limit条记录
	 */
	public static void printStreamRDD(JavaDStream rdd, final int limit) {
		// Each batch arrives as a JavaRDD and goes through print, so batches are collected and
		// printed on the driver.
		rdd.foreachRDD(new VoidFunction(){
			
			public void call(Object arg0) throws Exception {
				print(arg0, limit);
			}
		});
	}
	/**
	 * 打印Stream RDD
	 * @param rdd
	 */
	public static void printStreamRDD(JavaPairDStream rdd) {
		printStreamRDD(rdd,-1);
	}
	/**
	 * 打印Stream RDD
	 * @param rdd
	 * @param limit 截取前limit条记录
	 */
	public static void printStreamRDD(JavaPairDStream rdd, final int limit) {
		// Unlike the JavaDStream variant, each batch RDD here goes to the foreach-based
		// printStreamRDD, so printing happens on the executors.
		rdd.foreachRDD(new VoidFunction(){
			public void call(Object obj) throws Exception {
				if(obj instanceof JavaRDD ){
					printStreamRDD((JavaRDD)obj ,limit);
				}else if(obj instanceof JavaPairRDD){
					printStreamRDD((JavaPairRDD)obj,limit);
				}else{
					print(obj ,limit);
				}
			}
		});
	}
	
	public static void print(Object obj, final int limit){
		if(obj instanceof JavaRDD ){
			printRDD((JavaRDD)obj ,limit);
		}else if(obj instanceof JavaPairRDD){
			printRDD((JavaPairRDD)obj ,limit);
		}else if(obj instanceof JavaDStream){
			printStreamRDD((JavaDStream)obj ,limit);
		}else if(obj instanceof JavaPairDStream){
			printStreamRDD((JavaPairDStream)obj ,limit);
		}else{
			System.out.println(logString(obj ,false));
		}
	}
	
	public static FSDataInputStream openHFileStream(String fileURL) throws IOException{
		Configuration conf = new Configuration();
		// FileSystem.get chooses the file system from the URL's scheme, and a new Configuration
		// loads the defaults found on the classpath.
		FileSystem fs = FileSystem.get(URI.create(fileURL), conf);
		return fs.open(new Path(fileURL));
	}
	
	/**
	 * 读取HDFS文件,读取的各行之间以换行符连接
	 * @param fileURL 例如: hdfs://127.0.0.1:9000/file/fkjls.txt
	 * @return
	 */
	public static String readHdfsFile(String fileURL) throws IOException{
		FSDataInputStream hdfsInStream = openHFileStream(fileURL);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(hdfsInStream));
				StringBuffer sb = new StringBuffer();
				String sLine = null;
				while ((sLine = reader.readLine()) != null) {
					// Lines are joined by a single newline with none at the end, and an empty file
					// gives an empty string. Leading empty lines vanish, because the separator is
					// added only once sb is non-empty. The reader uses the platform default
					// charset.
					if(sb.length()>0){
						sb.append('\n');
					}
					sb.append(sLine);
				}
				return sb.toString();
			} finally {
				hdfsInStream.close();
			}
	}
	
	public static void setEnv(SparkConf conf , String key , String value){
		
		// Sets the variable for executor processes launched with this conf. getEnv reads only the
		// current process's environment, so it sees the value only when called on an executor.
		conf.setExecutorEnv(key, value);
	}
	
	public static String getEnv(String key){
		return System.getenv(key);
	}
}
