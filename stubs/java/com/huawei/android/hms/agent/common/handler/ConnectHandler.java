/* Stand-in for Huawei's HMS push agent, which no registry serves: told the result of connecting. */
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
  void onConnect(int rst);
}
