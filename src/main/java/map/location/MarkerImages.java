/*
 * Holds eleven shared marker images as constants. Each one is made by passing a different i_2
 * field to OverlayImage.if_ when the class is first initialized, so every use of a constant refers
 * to the same OverlayImage instance.
 */
package map.location;

import com.naver.maps.map.i_2;
import com.naver.maps.map.overlay.OverlayImage;

/**
 * 지도 마커에 사용하는 오버레이 이미지 모음
 */

public class MarkerImages {
    /**
     * Callers choose an image by constant name; nothing here maps a number to these fields.
     */
    public static final OverlayImage markerIcon01 = OverlayImage.if_(i_2.catch_);
    public static final OverlayImage markerIcon02 = OverlayImage.if_(i_2.class_);
    public static final OverlayImage markerIcon03 = OverlayImage.if_(i_2.const_);
    public static final OverlayImage markerIcon04 = OverlayImage.if_(i_2.final_);
    public static final OverlayImage markerIcon05 = OverlayImage.if_(i_2.super_);
    public static final OverlayImage markerIcon06 = OverlayImage.if_(i_2.throw_);
    public static final OverlayImage markerIcon07 = OverlayImage.if_(i_2.while_);
    public static final OverlayImage markerIcon08 = OverlayImage.if_(i_2.break_);
    public static final OverlayImage markerIcon09 = OverlayImage.if_(i_2.new_);
    public static final OverlayImage markerIcon10 = OverlayImage.if_(i_2.try_);
    public static final OverlayImage markerIcon11 = OverlayImage.if_(i_2.for_);
}
