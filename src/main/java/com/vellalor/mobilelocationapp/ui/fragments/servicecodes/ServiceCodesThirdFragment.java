/*
 * Reuses the base service-code page with its own title and writes the typed PIN into the model's
 * thirdCode. It records its newest page in its own static instance field, separate from the base
 * class's field.
 */
package com.vellalor.mobilelocationapp.ui.fragments.servicecodes;

import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;

/**
 * The service-code page whose PIN is the model's third code.
 */
public class ServiceCodesThirdFragment extends ServiceCodesBaseFragment {

    public static ServiceCodesThirdFragment instance;

    public ServiceCodesThirdFragment() {
        // The base constructor has already run and left the base instance alone, because this
        // class is not the base class.
        instance = this;
    }

    @Override
    int getTitle() {
        return R.string.txt_third_service_code;
    }

    @Override
    void setCode(UserAppModel model, String code) {
        model.thirdCode = code;
    }
}
