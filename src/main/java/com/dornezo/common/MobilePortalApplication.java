/*
 * Configures two extra processes for the daemon base class. Each configuration pairs a process
 * name with a service class and a receiver class, given by canonical name. The listener's
 * callbacks are empty, so starting these processes triggers no extra work here.
 */
package com.dornezo.common;

import android.content.Context;

import com.dornezo.common.daemon.DaemonApplication;
import com.dornezo.common.daemon.DaemonConfigurations;
import com.dornezo.common.mqtt.AssistService;
import com.dornezo.common.mqtt.MobileProtalReceiverOne;
import com.dornezo.common.mqtt.MobileProtalReceiverTwo;
import com.dornezo.common.mqtt.UFTMqttService;

public class MobilePortalApplication extends DaemonApplication {
	
	@Override
	public void attachBaseContextByDaemon(Context base) {
		super.attachBaseContextByDaemon(base);
	}


	@Override
	protected DaemonConfigurations getDaemonConfigurations() {
		// The first configuration runs the MQTT service with the first receiver, and the second
		// runs the assist service with the second receiver.
		final DaemonConfigurations.DaemonConfiguration configuration1 = new DaemonConfigurations.DaemonConfiguration(
				"com.MobilePortal:NotificationProcess",
				UFTMqttService.class.getCanonicalName(),
				MobileProtalReceiverOne.class.getCanonicalName());
		final DaemonConfigurations.DaemonConfiguration configuration2 = new DaemonConfigurations.DaemonConfiguration(
				"com.MobilePortal:AssistProcess",
				AssistService.class.getCanonicalName(),
				MobileProtalReceiverTwo.class.getCanonicalName());
		DaemonConfigurations.DaemonListener listener = new MyDaemonListener();
		// 带监听
		return new DaemonConfigurations(configuration1, configuration2, listener);
	}

	/**
	 * Inner, non-static class; each callback has an empty body.
	 */
	class MyDaemonListener implements DaemonConfigurations.DaemonListener {
		@Override
		public void onPersistentStart(Context context) {

		}

		@Override
		public void onDaemonAssistantStart(Context context) {

		}

		@Override
		public void onWatchDaemonDaed() {

		}
	}
}
