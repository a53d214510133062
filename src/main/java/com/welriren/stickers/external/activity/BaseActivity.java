/*
 * Makes the toolbar Up arrow act like Back for every activity extending this class.
 */
package com.welriren.stickers.external.activity;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


}
