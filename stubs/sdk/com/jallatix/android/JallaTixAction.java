// Stand-in for the JallaTix ad SDK's tracking event: the parameters of one report.
package com.jallatix.android;

import android.os.Bundle;

public class JallaTixAction {
	public Bundle params = new Bundle();
}
