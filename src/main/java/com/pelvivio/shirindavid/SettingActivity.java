/*
 * An activity with no members, relying on AppCompatActivity's defaults.
 */
package com.pelvivio.shirindavid;

import androidx.appcompat.app.AppCompatActivity;

public class SettingActivity extends AppCompatActivity {
}
