/*
 * Grid menu button for tests. Besides the usual view data, click listener and right check,
 * initView also queries PrufanlassDefDAO and calls disable() when no usable test definition
 * exists. hasRights checks rights only, so a user holding TEST or FLASCHENFULLUNG passes it even
 * when initView disables the button for lack of visible definitions.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_prufanlass.ChoosePrufanlassActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose.CommonChooseActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDefDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.listeners.GridMenuButtonClickListener;

public class CommonTestButton extends GridMenuButton {
    public static final int ID = 145123;

    public CommonTestButton(Context context) {
        super(context);
    }

    public CommonTestButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonTestButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView() {
        // The base setup runs before the check, so disable() is applied after it.
        super.initView();
        GalnenorApp app = (GalnenorApp) ((Activity) getContext()).getApplication();
        PrufanlassDefDAO prufanlassDefDAO = new PrufanlassDefDAO(app);
        boolean isNotEmpty = false;
        // The first branch needs the TEST right and at least one visible definition without
        // Flaschenfullung; because of the short-circuit, the DAO is not queried when the right is
        // missing.
        if (app.getRightsChecker().hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.TEST) && !prufanlassDefDAO.findVisibleWithoutFlaschenFullung().isEmpty()) {
            isNotEmpty =true;
        }
        // Fallback: the FLASCHENFULLUNG right plus at least one visible definition with
        // Flaschenfullung. For example, TEST with an empty first list and FLASCHENFULLUNG with two
        // definitions keeps the button enabled, while neither case holding disables it.
        if(!isNotEmpty){
            if(app.getRightsChecker().hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.FLASCHENFULLUNG)){
                if(!prufanlassDefDAO.findVisibleWithFlaschenFullung().isEmpty()){
                    isNotEmpty=true;
                }
            }
        }
        if (!isNotEmpty) {
            disable();
        }
    }

    @Override
    protected void initClickListener() {
        setOnClickListener(new GridMenuButtonClickListener((Activity) getContext(), ChoosePrufanlassActivity.class, CommonChooseActivity.class));
    }

    @Override
    public void setViewData() {
        this.buttonId = ID;
        this.textId = R.string.common_tests_menu_button;
        this.iconId = R.drawable.ic_common_test;
        this.iconIdDis = R.drawable.ic_common_test_dis;

    }

    @Override
    public boolean hasRights() {
        GalnenorApp app = (GalnenorApp) ((Activity) getContext()).getApplication();

        return app.getRightsChecker().hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.TEST) || app.getRightsChecker().hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.FLASCHENFULLUNG);
    }

    @Override
    public int getButtonId() {
        return buttonId;
    }

    @Override
    public int getIconId() {
        return iconId;
    }

    @Override
    public int getTextId() {
        return textId;
    }
}
