/*
 * Callback contract that hands a result to its implementer as an Android Bundle.
 */
package com.dornezo.common.interfaces;

import android.os.Bundle;

public interface CallbackBundle {
	public void callback(Bundle result);
}
