/*
 * Lets the user page through media previews and change a selection before returning it. onCreate
 * reads the shared Config, restores the SelectionManager and the original-size flag from the
 * launching intent or saved state, then wires the pager, cancel, apply, check and original
 * controls. Check toggles pass through canSelect and then updateApplyButton, which re-validates
 * the original flag against oversized images. Page changes refresh the check view and item info,
 * and taps in a PreviewFragment reach toggleBars through PickerListener. Back and apply both end
 * in setResultIntent.
 */
package app.picker.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.zhihu.matisse.internal.ui.widget.CheckRadioView;
import com.zhihu.matisse.internal.ui.widget.CheckView;

import entity.Config;
import entity.MediaItem;
import entity.SelectionHelper;

import anim.AccelerateInterpolator2;

import model.SelectionManager;

import adapter.PreviewPagerAdapter;

import dialog.ConfirmDialog;

import util.MediaUtils;
import util.WindowUtils;

import listener.PickerListener;

import res.Ids;
import res.Layouts;
import res.Strings;

public abstract class BasePickerActivity extends AppCompatActivity
        implements View.OnClickListener, ViewPager.OnPageChangeListener, PickerListener {
    /**
     * Intent extra keys read in onCreate when there is no saved state; EXTRA_ORIGINAL_ENABLE is
     * also written into the result.
     */
    protected static final String EXTRA_BUNDLE = "extra_default_bundle";
    protected static final String EXTRA_ORIGINAL_ENABLE = "extra_result_original_enable";
    private static final String CHECK_STATE = "checkState";
    protected final SelectionManager selection = new SelectionManager(this);
    private CheckRadioView originalCheck;
    protected ViewPager pager;
    protected PreviewPagerAdapter adapter;
    protected Config config;
    /**
     * Index of the last page handled by onPageSelected; -1 until the first call.
     */
    protected int previousPosition = -1;
    protected boolean originalEnabled;
    protected TextView cancelView;
    protected TextView applyView;
    protected TextView sizeView;
    private LinearLayout originalContainer;
    protected CheckView checkView;
    private FrameLayout bottomBar;
    private FrameLayout topBar;
    private boolean barsHidden = false;

    /**
     * Asks the selection why the item cannot be added; showLimitTip receives that cause whether or
     * not it is null, and the item is allowed only when the cause is null.
     */
    private boolean canSelect(MediaItem item) {
        SelectionHelper cause = selection.getHelper(item);
        SelectionHelper.showLimitTip(this, cause);

        return cause == null;
    }

    /**
     * @return The number of oversized items in the current selection.
     */
    private int countOversized() {
        // Counts only images whose size from MediaUtils.toMegabytes exceeds config.maxSize; with
        // maxSize 10, an image converting to 12 counts, while a video of any size does not.
        int n = 0;
        int count = selection.count();
        for (int i = 0; i < count; ++i) {
            MediaItem item = selection.getItems().get(i);
            if (item.isImage() && MediaUtils.toMegabytes(item.size) > config.maxSize) {
                ++n;
            }
        }
        return n;
    }

    private void updateApplyButton() {
        // Nothing selected disables apply; one item in single-select mode shows plain apply text;
        // otherwise the count is formatted in, so 3 items give APPLY_WITH_COUNT with 3.
        int selectedCount = selection.count();
        if (selectedCount == 0) {
            applyView.setText(Strings.APPLY);
            applyView.setEnabled(false);
        } else if (selectedCount == 1 && config.isSingleSelect()) {
            applyView.setText(Strings.APPLY);
            applyView.setEnabled(true);
        } else {
            applyView.setEnabled(true);
            applyView.setText(getString(Strings.APPLY_WITH_COUNT, selectedCount));
        }

        // The original toggle is re-validated on every refresh, since a newly added item may be an
        // oversized image.
        if (config.showOriginal) {
            originalContainer.setVisibility(View.VISIBLE);
            updateOriginalCheck();
        } else {
            originalContainer.setVisibility(View.GONE);
        }
    }

    private void updateOriginalCheck() {
        originalCheck.setChecked(originalEnabled);
        if (!originalEnabled) {
            originalCheck.setColor(Color.WHITE);
        }
        // An enabled original flag cannot coexist with oversized images: the dialog reports the
        // limit, and both the flag and the check are turned off.
        if (countOversized() > 0 && originalEnabled) {
            ConfirmDialog dialog = ConfirmDialog.newInstance("", getString(Strings.OVER_SIZE, config.maxSize));
            dialog.J1(interface_(), ConfirmDialog.class.getName());
            originalCheck.setChecked(false);
            originalCheck.setColor(Color.WHITE);
            originalEnabled = false;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        PreviewPagerAdapter adapter = (PreviewPagerAdapter) pager.getAdapter();
        // The first call only records the position; later moves to a different page reset the page
        // being left and refresh the check view for the new item.
        if (previousPosition != -1 && previousPosition != position) {
            ((PreviewFragment) adapter.getFragment(pager, previousPosition)).resetImage();

            MediaItem item = adapter.getMediaItem(position);
            // Countable mode shows the item's number, other modes a checked state; in both, an
            // unselected item's check is disabled once the selection is full.
            if (config.countable) {
                int checkedNum = selection.getCheckedNumber(item);
                checkView.setCheckedNum(checkedNum);
                if (checkedNum <= 0 && selection.isFull()) {
                    checkView.setEnabled(false);
                } else {
                    checkView.setEnabled(true);
                }
            } else {
                boolean checked = selection.isSelected(item);
                checkView.setChecked(checked);
                if (!checked && selection.isFull()) {
                    checkView.setEnabled(false);
                } else {
                    checkView.setEnabled(true);
                }
            }
            updateItemInfo(item);
        }
        previousPosition = position;
    }

    @Override
    public void onBackPressed() {
        // Back also delivers a result, with the apply flag false, so the caller still receives the
        // current selection.
        setResultIntent(false);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Cancel behaves like back; apply sets the result with the apply flag true before
        // finishing.
        if (view.getId() == Ids.CANCEL) {
            onBackPressed();
        } else if (view.getId() == Ids.APPLY) {
            setResultIntent(true);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The theme is set before super.onCreate so that it applies to the views inflated below.
        setTheme(Config.getInstance().theme);
        super.onCreate(bundle);
        // With Config disabled the activity finishes as RESULT_CANCELED before any view or field
        // is set up.
        if (!Config.getInstance().enabled) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(Layouts.ACTIVITY_PICKER);

        if (WindowUtils.supportsTranslucentStatus()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        config = Config.getInstance();
        if (config.isOrientationFixed()) {
            setRequestedOrientation(config.requestedOrientation);
        }

        // A null bundle means a fresh start, so state comes from the launching intent; otherwise
        // it comes from what onSaveInstanceState stored.
        if (bundle == null) {
            selection.restoreState(getIntent().getBundleExtra(EXTRA_BUNDLE));
            originalEnabled = getIntent().getBooleanExtra(EXTRA_ORIGINAL_ENABLE, false);
        } else {
            selection.restoreState(bundle);
            originalEnabled = bundle.getBoolean(CHECK_STATE);
        }
        cancelView = (TextView) findViewById(Ids.CANCEL);
        applyView = (TextView) findViewById(Ids.APPLY);
        sizeView = (TextView) findViewById(Ids.SIZE_LABEL);
        cancelView.setOnClickListener(this);
        applyView.setOnClickListener(this);

        pager = (ViewPager) findViewById(Ids.PAGER);
        pager.for_(this);
        adapter = new PreviewPagerAdapter(interface_(), null);
        pager.setAdapter(adapter);
        checkView = (CheckView) findViewById(Ids.CHECK_VIEW);
        checkView.setCountable(config.countable);
        bottomBar = (FrameLayout) findViewById(Ids.BOTTOM_BAR);
        topBar = (FrameLayout) findViewById(Ids.TOP_BAR);
        checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected items are removed, other items are added only if canSelect allows it,
                // and the apply button is refreshed in every case.
                MediaItem item = adapter.getMediaItem(pager.getCurrentItem());
                if (selection.isSelected(item)) {
                    selection.remove(item);
                    if (config.countable) {
                        checkView.setCheckedNum(Integer.MIN_VALUE);
                    } else {
                        checkView.setChecked(false);
                    }
                } else if (canSelect(item)) {
                    selection.add(item);
                    if (config.countable) {
                        checkView.setCheckedNum(selection.getCheckedNumber(item));
                    } else {
                        checkView.setChecked(true);
                    }
                }
                updateApplyButton();
            }
        });
        originalContainer = (LinearLayout) findViewById(Ids.ORIGINAL_CONTAINER);
        originalCheck = (CheckRadioView) findViewById(Ids.ORIGINAL_CHECK);
        originalContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While oversized images are selected, the dialog reports their count and the
                // limit, and the flag is left unchanged.
                int count = countOversized();
                if (count > 0) {
                    ConfirmDialog dialog = ConfirmDialog.newInstance("",
                            getString(Strings.OVER_SIZE_COUNT, count, config.maxSize));
                    dialog.J1(interface_(), ConfirmDialog.class.getName());
                    return;
                }

                originalEnabled = !originalEnabled;
                originalCheck.setChecked(originalEnabled);
                if (!originalEnabled) originalCheck.setColor(Color.WHITE);
            }
        });
        updateApplyButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        selection.saveState(bundle);
        bundle.putBoolean(CHECK_STATE, originalEnabled);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Hide/show top and bottom bars when image clicked.
     */
    @Override
    public void toggleBars() {
        if (!config.barToggleEnabled) return;

        // Each bar moves by its own measured height, so hiding shifts a 56-pixel top bar by -56
        // and showing shifts it back by +56, with the bottom bar moving the opposite way.
        if (barsHidden) {
            topBar.animate().setInterpolator(new AccelerateInterpolator2())
                    .translationYBy(topBar.getMeasuredHeight()).start();
            bottomBar.animate().translationYBy(-bottomBar.getMeasuredHeight())
                    .setInterpolator(new AccelerateInterpolator2()).start();
        } else {
            topBar.animate().setInterpolator(new AccelerateInterpolator2())
                    .translationYBy(-topBar.getMeasuredHeight()).start();
            bottomBar.animate().setInterpolator(new AccelerateInterpolator2())
                    .translationYBy(bottomBar.getMeasuredHeight()).start();
        }
        barsHidden = !barsHidden;
    }

    protected void setResultIntent(boolean success) {
        Intent intent = new Intent();
        // The result code is RESULT_OK either way; extra_result_apply tells the caller whether
        // apply or back ended the screen.
        intent.putExtra("extra_result_bundle", selection.toBundle());
        intent.putExtra("extra_result_apply", success);
        intent.putExtra(EXTRA_ORIGINAL_ENABLE, originalEnabled);
        setResult(RESULT_OK, intent);
    }

    protected void updateItemInfo(MediaItem item) {
        if (item.isGif()) {
            sizeView.setVisibility(View.VISIBLE);
            sizeView.setText(MediaUtils.toMegabytes(item.size) + "M");
        } else {
            sizeView.setVisibility(View.GONE);
        }

        // Videos hide the original toggle; other items show it when showOriginal is set and
        // otherwise keep its current visibility.
        if (item.isVideo()) {
            originalContainer.setVisibility(View.GONE);
        } else if (config.showOriginal) {
            originalContainer.setVisibility(View.VISIBLE);
        }
    }

}
