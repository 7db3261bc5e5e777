package com.telrito.common.util.ServerRPC;

public class RpcResult {
}
