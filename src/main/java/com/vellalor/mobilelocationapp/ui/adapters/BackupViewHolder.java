/*
 * Holds the title, count, date and radio views of one backup row. BackupAdapter builds it through
 * create and fills it with the setters and bindSelection. Tapping the radio records the row's
 * backup number on the UserAppModel singleton and asks RestoreBackupActivity's static instance to
 * restore contacts.
 */
package com.vellalor.mobilelocationapp.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.apis_connections.backup_list.BackupNumberData;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.activities.RestoreBackupActivity;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;

public class BackupViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;
    private TextView countView;
    private TextView createdAtView;
    private RadioButton radioButton;
    private RadioButton selectedRadio=null;
    public BackupViewHolder(View itemView, TextView titleView, TextView countView, TextView createdAtView, RadioButton radioButton) {
        super(itemView);
        this.titleView = titleView;
        this.countView = countView;
        this.createdAtView = createdAtView;
        this.radioButton = radioButton;
    }

    /**
     * Looks up the four views by id in the inflated row layout.
     */
    public static BackupViewHolder create(View itemView) {
        TextView titleView = itemView.findViewById(R.id.tv_title_backup);
        TextView countView = itemView.findViewById(R.id.tv_count_contacts);
        TextView createdAtView = itemView.findViewById(R.id.tv_created_at);
        RadioButton radioButton = itemView.findViewById(R.id.radio_btn);

        return new BackupViewHolder(itemView, titleView, countView, createdAtView, radioButton);
    }

    public void bindSelection(BackupNumberData backupNumberData) {
        // A view keeps only one click listener, so rebinding replaces the old one and a tap uses
        // the data bound last.
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is stored before restoreContacts is called.
                UserAppModel.getInstance().selectedBackupNumber = backupNumberData.backupNumber;
                RestoreBackupActivity.instance.restoreContacts();
            }
        });

    }


    public void setTitle(CharSequence text) {
        titleView.setText(text);
        // Without the shared typeface, the view keeps its default font; the same holds for the
        // other two setters.
        if (App.boldTypeface != null) {
            titleView.setTypeface(App.boldTypeface);
        }
    }

    public void setCount(CharSequence text) {
        countView.setText(text);
        if (App.boldTypeface != null) {
            countView.setTypeface(App.boldTypeface);
        }
    }

    public void setCreatedAt(CharSequence text) {
        createdAtView.setText(text);
        if (App.regularTypeface != null) {
            createdAtView.setTypeface(App.regularTypeface);
        }
    }


}
