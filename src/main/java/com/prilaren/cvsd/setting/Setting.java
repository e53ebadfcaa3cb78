/*
 * Initialises the engine and starts the voice service, then opens SettingTab when
 * SystemUtils.getSdkVersion() is below 300 and SettingTab3 otherwise.
 */
package com.prilaren.cvsd.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.voicetag.VoiceTagActions;
import com.prilaren.utility.SystemUtils;

public class Setting extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        VSDApplication app = (VSDApplication) getApplication();
        app.initEngine();
        VoiceTagActions.startVoiceService(this, null);
        
        Intent intent;
        
        if (SystemUtils.getSdkVersion() < 300) {
            intent = new Intent(this, SettingTab.class);
        } else {
            intent = new Intent(this, SettingTab3.class);
        }

        startActivity(intent);
        // Finishing right away keeps this launcher off the back stack.
        finish();
    }
}
