/*
 * Connects RestoreBackupActivity's six ButterKnife-bound view fields to views found under the
 * given root, and sets them back to null on unbind. contactsList is not part of this binding,
 * since the activity looks it up itself.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vellalor.mobilelocationapp.R;

public class RestoreBackupActivity_ViewBinding implements Unbinder {
  private RestoreBackupActivity target;

  public RestoreBackupActivity_ViewBinding(RestoreBackupActivity target, View source) {
    this.target = target;

    // Every lookup is required: a missing id or a wrong view type fails with the quoted field name
    // in its message.
    target.imgLoad = Utils.findRequiredViewAsType(source, R.id.img_load, "field 'imgLoad'", ImageView.class);
    target.tvRestoreBackupTitle = Utils.findRequiredViewAsType(source, R.id.tv_restore_backup_title, "field 'tvRestoreBackupTitle'", TextView.class);
    target.tvRestoreBackupDetails = Utils.findRequiredViewAsType(source, R.id.tv_restore_backup_details, "field 'tvRestoreBackupDetails'", TextView.class);
    target.btnRestore = Utils.findRequiredViewAsType(source, R.id.btn_restore, "field 'btnRestore'", Button.class);
    target.btnSkip = Utils.findRequiredViewAsType(source, R.id.btn_skip, "field 'btnSkip'", Button.class);
    target.tvProgressStatus = Utils.findRequiredViewAsType(source, R.id.tv_progress_status, "field 'tvProgressStatus'", TextView.class);
  }

  @Override
  public void unbind() {
    RestoreBackupActivity target = this.target;
    // A null target means unbind already ran; clearing this.target first makes any later call
    // return here and do nothing.
    if (target == null) {
      return;
    }
    this.target = null;

    target.imgLoad = null;
    target.tvRestoreBackupTitle = null;
    target.tvRestoreBackupDetails = null;
    target.btnRestore = null;
    target.btnSkip = null;
    target.tvProgressStatus = null;
  }

}
