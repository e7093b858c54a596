package app.di;

/**
 * 获取器：提供一个值
 */
public interface ValueSource<T>
{
    T get();
}
