package app.core;

import android.content.Context;

/**
 * 天气请求基类
 *
 * @param <T> 值类型
 */
abstract class WeatherRequest<T, V> extends ApiRequest<T, V> {
    /**
     * @param context 上下文
     * @param value   参数值
     */
    public WeatherRequest(Context context, T value) {
        super(context, value);
    }

    /**
     * @return 参数值
     */
    public final T getValue() {
        return value;
    }

    @Override
    public String getWeatherUrl() {
        // The URL ends with "?" so query parameters can be appended directly after the path.
        return ApiConfig.getBaseUrl() + "/weather/weatherInfo?";
    }
}
