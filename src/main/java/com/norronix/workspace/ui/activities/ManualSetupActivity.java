/*
 * Collects a server URL, meeting ID and PIN, checks them and passes them to ConnectionManager to
 * join a meeting. On creation it prefills the URL field and loads the recent-URL list stored in
 * DataStore under KEY_DS_002. That list feeds both the history dialog and the history button's
 * context menu. Submitting validates the fields, saves the URL under KEY_002 in the DB_KEYS
 * preferences, updates the history and starts the connection. The connection's callbacks are
 * forwarded to this activity, and Back and Up both lead to JoinAMeetingActivity.
 */
package com.norronix.workspace.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.reflect.TypeToken;
import com.norronix.workspace.R;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.DataStore;
import com.norronix.workspace.core.OnConnectionEvent;
import com.norronix.workspace.ui.widgets.MaskWatcher;
import com.norronix.workspace.ui.widgets.MaterialTextInputLayout;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.LoginMeetingUtil;
import com.norronix.workspace.utils.UtilUi;

import java.util.ArrayList;
import java.util.List;

/**
 * Manual setup data: url, meeting ID and PIN
 */
public class ManualSetupActivity extends BaseActivity {

    /**
     * Recent URLs, oldest first, five at most; replaced in onCreate by the stored list and written
     * back to DataStore whenever a new URL is added.
     */
    private List<String> urls = new ArrayList<>();
    private String urlSetted;
    SharedPreferences sharedPreferences;

    @BindView(R.id.editUrl)
    EditText editUrl;
    @BindView(R.id.editMeetingId)
    EditText editMeetingId;
    @BindView(R.id.editPin)
    EditText editPin;
    @BindView(R.id.textInputLayoutUrl)
    MaterialTextInputLayout textInputLayoutUrl;
    @BindView(R.id.textInputLayoutMeetingId)
    MaterialTextInputLayout textInputLayoutMeetingId;
    @BindView(R.id.textInputLayoutPin)
    MaterialTextInputLayout textInputLayoutPin;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.buttonHistory)
    TextView buttonHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_setup);

        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // Must be set before loadDetails runs below, since loadDetails reads through it;
        // attemptConnection uses it as well.
        sharedPreferences = getContext().getSharedPreferences("DB_KEYS", MODE_PRIVATE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        UtilUi.customSwitchMaterial(editUrl, textInputLayoutUrl);
        UtilUi.customSwitchMaterial(editMeetingId, textInputLayoutMeetingId);
        UtilUi.customSwitchMaterial(editPin, textInputLayoutPin);

        loadDetails();

        //set default url
        editUrl.setText("https://");
        LogUtil.d("MSA", "URL CURRENTLY SAVED: " + editUrl.getText().toString());

        // The submit check only tests that the meeting ID is non-empty, not that it fits this
        // pattern.
        MaskWatcher maskWatcher = new MaskWatcher("###-###-###");
        editMeetingId.addTextChangedListener(maskWatcher);

        // A null result means no history has been saved yet, so an empty list is used and the
        // history button is hidden.
        urls = DataStore.load(getContext(), "KEY_DS_002", new TypeToken<List<String>>(){}.getType());
        if (urls == null) {
            urls = new ArrayList<>();
            buttonHistory.setVisibility(View.GONE);
        } else {
            buttonHistory.setVisibility(View.VISIBLE);
            if (getSharedPreferences("DB_KEYS", MODE_PRIVATE).getString("KEY_002", null) != null) {
            }
            editUrl.setText(getSharedPreferences("DB_KEYS", MODE_PRIVATE).getString("KEY_002", null));
        }

        // A long press on the history button opens the menu built in onCreateContextMenu; a plain
        // tap opens the dialog from showUrlListDialog.
        registerForContextMenu(buttonHistory);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Back always starts JoinAMeetingActivity and finishes this screen, whatever the back stack
     * holds; toolbar Up goes through here too.
     */
    @Override
    public void onBackPressed() {
        gotoJoinAMeeting();
    }

    private void gotoJoinAMeeting() {
        startActivity(new Intent(this, JoinAMeetingActivity.class));
        finish();
    }

    @OnClick(R.id.buttonHistory)
    protected void buttonHistory() {
        showUrlListDialog(urls);
    }

    /**
     * Each item id is the URL's position in urls, so the third URL gets id 2.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.history);
        if (urls != null) {
            int index = 0;
            for (String url : urls) {
                menu.add(Menu.NONE, index++, Menu.NONE, url);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The id indexes urls directly, so the list must not change between building the menu and
        // the selection.
        editUrl.setText(urls.get(item.getItemId()));
        return super.onContextItemSelected(item);
    }

    /**
     * The checks run in order (URL, meeting ID, PIN) and stop at the first failure, showing one
     * Snackbar for it. The URL must also match Patterns.WEB_URL.
     */
    @OnClick(R.id.buttonSubmit)
    protected void submit() {

        boolean check = true;

        UtilUi.hideKeyboard(this);
        //validations
        if (editUrl == null || TextUtils.isEmpty(editUrl.getText().toString()) || !Patterns.WEB_URL.matcher(editUrl.getText().toString()).matches()) {
            check = false;
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.error_url), Snackbar.LENGTH_LONG).show();
            getString(R.string.error_url);
        } else if (editMeetingId.getText().toString().length() == 0) {
            check = false;
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.error_meeting_id), Snackbar.LENGTH_LONG).show();
            getString(R.string.error_meeting_id);
        } else if (editPin.getText().toString().length() == 0) {
            check = false;
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.error_pin), Snackbar.LENGTH_LONG).show();
            getString(R.string.error_pin);
        }

        // The URL is saved before connecting, so it is stored under KEY_002 even if the connection
        // later fails.
        if (check) {
            saveDetails();
            attemptConnection(editUrl.getText().toString());
        }
    }

    private void attemptConnection(String userUrl) {

        // The nickname falls back to "AndroidClient" when KEY_001 holds nothing.
        String nickname = getContext().getSharedPreferences("DB_KEYS", MODE_PRIVATE).getString("KEY_001", "AndroidClient");

        //url history max size = 5
        if (!urls.contains(userUrl)) {
            // Drops the oldest entry, so [a, b, c, d, e] plus f gives [b, c, d, e, f]. A URL
            // already in the list is neither moved nor saved again.
            if (urls.size() >= 5) {
                urls.remove(0);
            }
            urls.add(userUrl);
            DataStore.save(getContext(), "KEY_DS_002", urls);
        }

        if (!userUrl.endsWith("/")) {
            userUrl = userUrl.concat("/");
        }

        LoginMeetingUtil.saveShowShareLink(false, sharedPreferences);

        // Each callback only forwards to this activity's method of the same name.
        ConnectionManager.processUrl(this, userUrl, editMeetingId.getText().toString(), editPin.getText().toString(), nickname, new OnConnectionEvent() {
            @Override
            public void showProgress() {
                ManualSetupActivity.this.showProgress();
            }

            @Override
            public void hideProgress() {
                ManualSetupActivity.this.hideProgress();
            }

            @Override
            public void openWhiteboard() {
                ManualSetupActivity.this.openWhiteboard();
            }

            @Override
            public void showError(Throwable error) {
                ManualSetupActivity.this.showError(error);
            }
        });
    }

    private void loadDetails() {
        if (getContext() != null && editUrl != null) {
            editUrl.setText(sharedPreferences.getString("KEY_002", ""));
        }
    }

    protected void saveDetails() {
        if (getContext() != null) {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("DB_KEYS", MODE_PRIVATE);
            if (editUrl != null) {
                sharedPreferences.edit().putString("KEY_002", editUrl.getText().toString()).apply();
            }
        }
    }

    /**
     * Does nothing for a null or empty list. The array copy lets a tap's position pick the text
     * shown, and choosing an entry fills the URL field.
     */
    public void showUrlListDialog(final List<String> urls) {
        if (urls != null && urls.size() > 0) {
            final String[] listItems = urls.toArray(new String[urls.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);

            builder.setTitle(getResources().getString(R.string.url_list_title));
            builder.setItems(listItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    editUrl.setText(listItems[which]);
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
