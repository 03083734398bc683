/*
 * Lists backups in a RecyclerView, one row per BackupNumberData, each shown through a
 * BackupViewHolder. A row's title comes from comparing its backup number with the list size. Each
 * bind also pushes the row's contact count into the restore activity's shared instance.
 */
package com.vellalor.mobilelocationapp.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.apis_connections.backup_list.BackupNumberData;
import com.vellalor.mobilelocationapp.ui.activities.RestoreBackupActivity;

import java.util.List;

public class BackupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so every adapter instance shares the list most recently passed to a constructor.
     */
    private static List<BackupNumberData> backups;

    Context context;


    public BackupAdapter(List<BackupNumberData> backups) {
        this.backups = backups;
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        if (backups == null)
            return 0;
        return backups.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BackupViewHolder backupHolder = (BackupViewHolder) holder;
        BackupNumberData currentNum = backups.get(position);
        if (currentNum.numbersCount != null) {
            // Each bind overwrites state, so it ends up holding the count of the row bound last.
            RestoreBackupActivity.instance.state = Integer.parseInt(currentNum.numbersCount);
        }

        String title;
        // With 3 backups, number 3 is titled latest, 2 previous, and 1 gets the numbered label
        // followed by "1". parseInt throws on a non-numeric backupNumber.
        if (Integer.parseInt(currentNum.backupNumber) == backups.size())
            title = context.getString(R.string.txt_tv_latest_backup);
        else if (Integer.parseInt(currentNum.backupNumber) != backups.size() - 1)
            title = context.getString(R.string.txt_tv_backup_num) + currentNum.backupNumber;
        else
            title = context.getString(R.string.txt_tv_previous_backup);

        backupHolder.setTitle(title);
        backupHolder.bindSelection(currentNum);
        // text bind
        backupHolder.setCount(currentNum.numbersCount);
        backupHolder.setCreatedAt(currentNum.createdAt);

    }

    @Override
    public long getItemId(int position) {
        // const id for each item
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only reused for the same position.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_restore_backup_recycler, parent, false);
        // Saved for onBindViewHolder, which RecyclerView calls only after a holder has been
        // created.
        context = parent.getContext();
        return BackupViewHolder.create(view);
    }
}
