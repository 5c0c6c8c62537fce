/*
 * Holds editable settings in a BaseViewModel through paired getters and setters: a float point
 * height, five ints, the chosen EditNaviPointPopup.NaviTree and a list of TrackPoint.
 */
package app.viewmodel2;

import app.gps.TrackPoint;
import app.viewmodel.BaseViewModel;

import com.ixdenix.ags.view.dialog.EditNaviPointPopup;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a plain holder with no validation: setters accept any value, including negative values or
 * a null naviPoint.
 */
public final class NaviPointEditState extends BaseViewModel {
    /**
     * Starts at 5.0f until setPointHeight changes it.
     */
    private float pointHeight = 5.0f;
    private EditNaviPointPopup.NaviTree naviPoint;
    /**
     * pumpTurn defaults to 1 and pumpTime to 5, while waylineType and heightType start at 0.
     */
    private int waylineType, pumpTurn = 1, heightType, pumpTime = 5;
    /**
     * No setter replaces this list, and getNaviPoints returns this same instance. Callers
     * therefore add or remove points in place, and every reader sees the change.
     */
    private List<TrackPoint> naviPoints = new ArrayList<>();

    public void setWaylineType(int param) { waylineType = param; }

    public void setNaviPoint(EditNaviPointPopup.NaviTree param) { naviPoint = param; }
    /**
     * Declared among the methods but an ordinary field, starting at 0.
     */
    private int naviPump;
    public List<TrackPoint> getNaviPoints() { return naviPoints; }
    public int getNaviPump() { return naviPump; }
    public EditNaviPointPopup.NaviTree getNaviPoint() { return naviPoint; }
    
    public void setPointHeight(float param) { pointHeight = param; }
    public float getPointHeight() { return pointHeight; }

    public void setHeightType(int param) { heightType = param; }
    public int getHeightType() { return heightType; }
    public void setNaviPump(int param) { naviPump = param; }

    public void setPumpTurn(int param) { pumpTurn = param; }
    public void setPumpTime(int param) { pumpTime = param; }
    public int getPumpTurn() { return pumpTurn; }
    public int getPumpTime() { return pumpTime; }
    public int getWaylineType() { return waylineType; }

    /**
     * Empty, so starting resets no field and values set earlier survive.
     */
    @Override
    public void onStart() { }

}
