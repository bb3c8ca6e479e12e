/*
 * An adapter that lists users by nickname, with their roles and a read or write label. Each bind
 * rebuilds the role text and works out two flags: any role equal to "Moderator" or "Writer",
 * ignoring case, makes the label read write, and otherwise it reads read. The holder keeps the
 * bound user, and its click handler, set once at creation, passes that user to the adapter's
 * current listener.
 */
package com.norronix.workspace.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norronix.workspace.R;
import com.norronix.workspace.network.services.model.UserBean;

import java.util.List;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UsersViewHolder> {

    private final Context context;
    private final List<UserBean> list;
    private UsersAdapterListener listener;

    // -------------------------------------------------------------------------
    // INTERFACE
    // -------------------------------------------------------------------------

    public interface UsersAdapterListener {
        void onUserClicked(UserBean userBean);
    }

    // -------------------------------------------------------------------------
    // CONSTRUCTOR
    // -------------------------------------------------------------------------

    public UsersAdapter(Context context, List<UserBean> list) {
        this.context = context;
        this.list = list;
    }

    // -------------------------------------------------------------------------
    // SETTERS
    // -------------------------------------------------------------------------

    public void setListener(UsersAdapterListener listener) {
        this.listener = listener;
    }

    // -------------------------------------------------------------------------
    // INHERITED
    // -------------------------------------------------------------------------

    @NonNull
    @Override
    public UsersViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new UsersViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_users, viewGroup, false));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull UsersViewHolder usersViewHolder, int i) {
        // A null entry binds an empty row with no user, so a reused holder shows and reports
        // nothing from its previous user.
        UserBean userBean = list.get(i);

        if (userBean != null) {
            // The flags start false on every bind, so a recycled holder never keeps the previous
            // user's permissions.
            boolean moderator = false;
            boolean writer = false;

            usersViewHolder.textNameUsersItem.setText(userBean.getUserNickname());
            // Clearing before the append loop stops role text from piling up across rebinds. For
            // example, roles [Moderator, Reader] give "Moderator Reader " with a trailing space,
            // set moderator to true and show the write label.
            usersViewHolder.textRoleUsersItem.setText("");

            if (userBean.getRoles() != null && !userBean.getRoles().isEmpty()) {

                for (String role : userBean.getRoles()) {
                    usersViewHolder.textRoleUsersItem.append(role.concat(" "));

                    if (role.equalsIgnoreCase("Moderator"))
                        moderator = true;

                    if (role.equalsIgnoreCase("Writer"))
                        writer = true;
                }

                // VISIBLE has to be set again here because an earlier bind of this holder may have
                // hidden the view.
                usersViewHolder.textRoleUsersItem.setVisibility(View.VISIBLE);
            } else {
                // A user with null or empty roles keeps both flags false and so gets the read
                // label.
                usersViewHolder.textRoleUsersItem.setVisibility(View.GONE);
            }

            usersViewHolder.setUserBean(userBean);
            usersViewHolder.setModerator(moderator);
            usersViewHolder.setWriter(writer);
            usersViewHolder.updateReadWriteLabel();
        } else {
            // A null user disables the click callback through the check in the holder's listener.
            // The label text is cleared, but its colour stays as it was.
            usersViewHolder.setUserBean(null);
            usersViewHolder.textNameUsersItem.setText("");
            usersViewHolder.textRoleUsersItem.setVisibility(View.GONE);
            usersViewHolder.textReadWriteLabel.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class UsersViewHolder extends RecyclerView.ViewHolder {

        TextView textNameUsersItem;
        TextView textRoleUsersItem;
        TextView textReadWriteLabel;
        ConstraintLayout constraintLayout;

        private UserBean userBean;
        private boolean isModerator;
        private boolean isWriter;

        UsersViewHolder(View itemView) {
            super(itemView);
            constraintLayout = itemView.findViewById(R.id.item_users_layout);
            textNameUsersItem = itemView.findViewById(R.id.textNameUsersItem);
            textRoleUsersItem = itemView.findViewById(R.id.textRoleUsersItem);
            textReadWriteLabel = itemView.findViewById(R.id.textReadWriteLabel);

            // The user and the adapter's listener are read when the click happens, so the handler
            // follows rebinding and sees a setListener call made after the holder was created.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && userBean != null)
                        listener.onUserClicked(userBean);
                }
            });

        }

        public void setUserBean(UserBean userBean) {
            this.userBean = userBean;
        }

        public void setModerator(boolean moderator) {
            this.isModerator = moderator;
        }

        public void setWriter(boolean writer) {
            this.isWriter = writer;
        }

        /**
         * Either flag is enough for the write label, so a moderator with no writer role still
         * shows write.
         */
        public void updateReadWriteLabel() {
            if (isModerator || isWriter) {
                textReadWriteLabel.setText(context.getString(R.string.write));
                textReadWriteLabel.setTextColor(ContextCompat.getColor(context, R.color.write_permission_color));
            } else {
                textReadWriteLabel.setText(context.getString(R.string.read));
                textReadWriteLabel.setTextColor(ContextCompat.getColor(context, R.color.read_permission_color));
            }
        }

    }
}
