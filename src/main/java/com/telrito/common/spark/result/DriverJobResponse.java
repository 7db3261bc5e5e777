package com.telrito.common.spark.result;

public class DriverJobResponse {
}
