/*
 * Provides the shared lifecycle for element editor activities. onCreate pulls the element, its
 * current value and the controller from PageEditController, builds the element's attribute map,
 * and inflates the subclass layout into a ViewStub. Inflation calls back onLayoutInflated
 * synchronously, so subclasses set up their widgets before the toolbar and background are
 * prepared. onSaveClick runs validate, then saveToDataObject, then finishes and hands _dataObject
 * and the element key to the controller; the done menu item and subclasses both trigger it.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

import androidx.appcompat.widget.Toolbar;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCElementAttribute;
import com.dalledor.apps.iform.core.util.AttributeValidator;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.widget.PageEditController;

import java.util.HashMap;
import java.util.Map;

public abstract class EditorBase extends IdleTimeoutActivity implements ViewStub.OnInflateListener {
    /**
     * Value being edited. Subclasses read it when the layout is inflated and overwrite it in
     * saveToDataObject before it is passed to the controller.
     */
    protected Object _dataObject;
    protected ZCElement _element;
    protected ViewStub _viewStub;
    protected Map<String, Object> mDynamicAttributesMap;
    protected String elementDescription;
    protected PageEditController _controller;
    protected Toolbar mToolbar;

    protected int getMenuResourceId() {
        return R.menu.activity_element_editor_action;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.editor_base);

        elementDescription = getIntent().getStringExtra("description");
        PageEditController.EditingInfo info = PageEditController.getEditingInfo();
        _element = info.element;
        _dataObject = info.dataObject;
        _controller = info.controller;
        // Without an element or a controller there is nothing to edit or save to, so the activity
        // closes before any layout work.
        if ((_element == null) || (_controller == null)) {
            finish();
            return;
        }
        AttributeValidator attr_validator = new AttributeValidator(ZCElementAttribute.getAttributeArrayForElement(_controller.getPage().getPrimaryKey(), _element.getPrimaryKey()), _element.getDataType());
        mDynamicAttributesMap = attr_validator.validateElementAttributes();


        _viewStub = (ViewStub) findViewById(R.id.editor_stub);
        if (_viewStub == null) {
            finish();
            return;
        }
        _viewStub.setLayoutResource(getLayoutResourceId());
        _viewStub.setOnInflateListener(this);
        // inflate() fires onInflate on this listener immediately, so the subclass's
        // onLayoutInflated runs here, before the toolbar is looked up.
        View layout = _viewStub.inflate();
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        Util.setToolBar(this, mToolbar);
        Util.prepareSupportActionBar(this, _element.getLabel(), true);
        // Set up dynamic attributes as background for the layout.
        Util.prepareViewBackground(this, layout);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(getMenuResourceId(), menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        HashMap<Integer, Integer> imageItemMap = new HashMap<Integer, Integer>();
        // Maps the done action to the tick drawable for Util.prepareActionBarMenuItems.
        imageItemMap.put(R.id.activity_element_editor_action_done, R.drawable.action_bar_tick);
        Util.prepareActionBarMenuItems(this, menu, imageItemMap);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id_index = item.getItemId();
        if (id_index == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id_index == R.id.activity_element_editor_action_done) {
            onSaveClick(null);
            return true;
        } else {
            // Unknown items are still reported as handled.
            return true;
        }
    }

    @Override
    public void onInflate(ViewStub viewStub, View layout) {
        onLayoutInflated(viewStub, layout);
    }

    protected abstract void onLayoutInflated(ViewStub viewStub, View layout);

    protected abstract int getLayoutResourceId();

    protected abstract void saveToDataObject();

    /**
     * Hook for subclasses; returning false makes onSaveClick do nothing, which leaves the editor
     * open.
     */
    protected boolean validate() {
        return true;
    }

    public void onSaveClick(View view) {
        if (validate()) {
            saveToDataObject();
            finish();
            _controller.saveObject(_dataObject, _element.getPrimaryKey());
        }
    }
}
