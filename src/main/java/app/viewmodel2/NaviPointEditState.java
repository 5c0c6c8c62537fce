package app.viewmodel2;

import app.gps.TrackPoint;
import app.viewmodel.BaseViewModel;

import com.ixdenix.ags.view.dialog.EditNaviPointPopup;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a plain holder with no validation: setters accept any value, including negative pages or
 * a null naviPoint.
 */
public final class NaviPointEditState extends BaseViewModel {
    private float zoomLevel = 5.0f;
    private EditNaviPointPopup.NaviTree naviPoint;
    /**
     * pageSize defaults to 1 and pageOffset to 5, while pageIndex and maxPage start at 0.
     */
    private int pageIndex, pageSize = 1, maxPage, pageOffset = 5;
    private List<TrackPoint> naviPoints = new ArrayList<>();

    public void setPageIndex(int param) { pageIndex = param; }

    public void setNaviPoint(EditNaviPointPopup.NaviTree param) { naviPoint = param; }
    private int selectedPage;
    /**
     * This returns the held list itself, which is never reassigned, so changes made by callers
     * alter this state directly.
     */
    public List<TrackPoint> getNaviPoints() { return naviPoints; }
    public int getSelectedPage() { return selectedPage; }
    /**
     * This stays null until setNaviPoint is called.
     */
    public EditNaviPointPopup.NaviTree getNaviPoint() { return naviPoint; }
    
    public void setZoomLevel(float param) { zoomLevel = param; }
    public float getZoomLevel() { return zoomLevel; }

    public void setMaxPage(int param) { maxPage = param; }
    public int getMaxPage() { return maxPage; }
    public void setSelectedPage(int param) { selectedPage = param; }

    public void setPageSize(int param) { pageSize = param; }
    public void setPageOffset(int param) { pageOffset = param; }
    public int getPageSize() { return pageSize; }
    public int getPageOffset() { return pageOffset; }
    public int getPageIndex() { return pageIndex; }

    @Override
    public void onStart() { }

}
