/* Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk), which no registry serves: the result of a command. */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage implements Serializable {

  private final String command;
  private final ArrayList<String> arguments;
  private final long resultCode;
  private final String reason;

  public MiPushCommandMessage(String command, List<String> arguments, long resultCode, String reason) {
    this.command = command;
    this.arguments = arguments == null ? null : new ArrayList<>(arguments);
    this.resultCode = resultCode;
    this.reason = reason;
  }

  public String getCommand() {
    return command;
  }

  public List<String> getCommandArguments() {
    return arguments;
  }

  public long getResultCode() {
    return resultCode;
  }

  public String getReason() {
    return reason;
  }

  @Override
  public String toString() {
    return "MiPushCommandMessage{command=" + command + ", resultCode=" + resultCode + ", reason=" + reason
        + ", arguments=" + arguments + "}";
  }
}
