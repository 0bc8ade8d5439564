/* Stand-in for the uni-app runtime's PandoraEntry: the app's entry Activity. */
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
