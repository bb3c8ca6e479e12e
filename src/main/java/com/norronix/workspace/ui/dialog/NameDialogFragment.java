package com.norronix.workspace.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.utils.UtilUi;

/**
 * Asks the name and e-mail shown to the other participants before the first join or host. They
 * are saved as the settings screen saves them ("KEY_001", "KEY_004"), and NAME_FRAGMENT_SHOW
 * stops the dialog from asking again.
 */
public class NameDialogFragment extends BaseDialogFragment {

    private NameDialogListener nameDialogListener;
    private EditText editName;
    private EditText editEmail;
    private SharedPreferences sharedPreferences;

    public interface NameDialogListener {
        void onSave();

        void onRefuse();
    }

    public void setNameDialogListener(NameDialogListener nameDialogListener) {
        this.nameDialogListener = nameDialogListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_name_dialog, null);
        editName = view.findViewById(R.id.editName);
        editEmail = view.findViewById(R.id.editEmail);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        sharedPreferences = getContext().getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE);

        editName.setText(sharedPreferences.getString("KEY_001", ""));
        editEmail.setText(sharedPreferences.getString("KEY_004", ""));

        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(v -> {
            if (getActivity() != null) UtilUi.hideKeyboard(getActivity());
            dismiss();
            if (nameDialogListener != null) nameDialogListener.onRefuse();
        });
        toolbar.inflateMenu(R.menu.menu_name);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_name_save) {
                save();
            }
            return true;
        });
        return view;
    }

    private void save() {
        String name = editName.getText().toString().trim();
        String email = editEmail.getText().toString().trim();
        if (name.isEmpty()) {
            showError(getString(R.string.insert_valid_email_nickname));
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("KEY_001", name);
        if (!email.isEmpty()) editor.putString("KEY_004", email);
        editor.putBoolean(Configuration.NAME_FRAGMENT_SHOW, true);
        editor.apply();
        if (getActivity() != null) UtilUi.hideKeyboard(getActivity());
        dismiss();
        if (nameDialogListener != null) nameDialogListener.onSave();
    }
}
