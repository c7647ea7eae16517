/*
 * Main screen that stores in openPage the page named by its launching or re-delivered intent.
 */
package app.fenlazo.vpn;

import android.content.Intent;
import android.os.Bundle;

import common.BaseActivity;

public final class MainActivity extends BaseActivity {

    public static final int DEFAULT_PAGE_INDEX = 0;

    public String openPage;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Intent startIntent = getIntent();
        openPage = startIntent != null ? startIntent.getStringExtra("open_page") : null;
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the launching one.
        setIntent(intent);
        openPage = intent.getStringExtra("open_page");
    }
}
