package com.dornezo.common.mqtt;

import android.content.Context;
import android.util.Log;

import com.dornezo.common.util.Logger;
import com.dornezo.common.util.MobileUtil;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class UFTMqttCallBack implements MqttCallback {
	public UFTMqttCallBack(Context context) {
    	this.context =context;
    }
    public Context context;
	private static final String TAG="UFTMqttCallBack";
    @Override
    public void connectionLost(Throwable cause) {
    	Logger.getInstance(TAG).error("推送回调函数连接丢失connectionLost方法执行");
    }
	
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        Logger.getInstance(TAG).error("收到推送信息如下:" + topic + "Message:" + new String(message.getPayload()));
		try{
		    // Parsed inside the try: a payload that is not JSON is logged, not thrown at the
		    // client, which would drop the connection and, with a clean session, the subscription.
		    JSONObject data = new JSONObject(new String(message.getPayload()));
		    MobileUtil.showNotification(context, "移动门户", data);
		}
		catch(Exception err) {
			Log.e(TAG, "显示消息异常:" + err.getMessage(), err);
		}
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    	Logger.getInstance(TAG).error("推送回调函数deliveryComplete方法执行");
    }

}
