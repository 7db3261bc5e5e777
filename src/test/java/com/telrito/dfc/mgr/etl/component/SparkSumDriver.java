package com.telrito.dfc.mgr.etl.component;

import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;

/** Driver code for the Spark Java step test: sums the input list on a local Spark context. */
public class SparkSumDriver extends JavaSparkExecutor {

	@Override
	public Object execute() throws Exception {
		SparkConf conf = new SparkConf().setMaster("local[1]").setAppName("sum")
				.set("spark.driver.host", "127.0.0.1").set("spark.driver.bindAddress", "127.0.0.1").set("spark.ui.enabled", "false");
		try (JavaSparkContext sc = new JavaSparkContext(conf)) {
			return sc.parallelize((List<Integer>) getInput("nums")).reduce(Integer::sum);
		}
	}
}
