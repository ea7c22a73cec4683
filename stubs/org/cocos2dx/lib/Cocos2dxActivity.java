// Stand-in for the cocos2d-x engine's activity, which is not rebuilt here: a plain Activity with no renderer.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
