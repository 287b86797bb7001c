/* Stand-in for Huawei's HMS push agent, which no registry serves: told the result of a token request. */
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
  void onResult(int rst);
}
