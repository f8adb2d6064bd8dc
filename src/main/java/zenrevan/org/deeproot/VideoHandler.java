/*
 * Passes every intent it gets, on launch or when it is already running, to Main in a new task,
 * carrying the same data URI, and then finishes itself.
 */
package zenrevan.org.deeproot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class VideoHandler extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videohandler);

        Intent intent = getIntent();

        Intent i = new Intent(this, Main.class);
        // The new-task flag starts Main as its own task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(intent.getData());
        startActivity(i);

        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Intent i = new Intent(this, Main.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(intent.getData());
        startActivity(i);

        finish();
    }
}
