/*
 * Wraps a ValueSource so its value is computed at most once and then reused. The first get() runs
 * the wrapped source and stores the result. Later calls read the volatile field without locking.
 * The of() factory doesn't wrap a provider that is already cached.
 */
package app.inject;

import app.di.ValueSource;

/**
 * 只调用一次被包装的获取器，并缓存其结果
 */
public final class CachedProvider<T> implements ValueSource<T>
{
    /**
     * 未初始化标记
     */
    public static final Object UNINITIALIZED = new Object();

    /**
     * 获取器
     */
    public volatile ValueSource<T> provider;
    /**
     * 结果
     */
    public volatile Object result = UNINITIALIZED;

    /**
     * If the field was already filled while the source ran, a recursive get() resolved it first.
     * The two results must be the same object, or the call fails.
     */
    public static Object checkResolved( Object first, Object second )
    {
        boolean resolved = first != UNINITIALIZED;
        if ( resolved && first != second )
        {
            throw new IllegalStateException( "Scoped provider was invoked recursively returning "
                    + "different results: " + first + " & " + second + ". This is likely due to a "
                    + "circular dependency." );
        }
        return second;
    }

    /**
     * 创建范围内的获取器
     *
     * @param provider 要包装的获取器
     * @param <P>      获取器类型，继承或实现 {@link ValueSource} 接口
     * @param <T>      结果类型
     * @return 获取器
     */
    public static <P extends ValueSource<T>, T> ValueSource<T> of( P provider )
    {
        // A null provider throws NullPointerException here, not later inside get().
        java.util.Objects.requireNonNull( provider );
        // Avoids double wrapping, which would add a second lock and cache around the same value.
        if ( provider instanceof CachedProvider )
        {
            return provider;
        }
        return new CachedProvider<>( provider );
    }

    public CachedProvider( ValueSource<T> provider )
    {
        this.provider = provider;
    }

    /**
     * 获取结果
     *
     * @return 结果
     */
    @Override
    public T get()
    {
        // Fast path. After the first resolution, callers only read the volatile field.
        Object result = this.result;
        if ( result == UNINITIALIZED )
        {
            // Double-checked locking: the field is read again under the lock because another
            // thread may have resolved it while this one waited.
            synchronized ( this )
            {
                result = this.result;
                if ( result == UNINITIALIZED )
                {
                    // The lock is reentrant. If the source calls back into this get() on the same
                    // thread, the inner call can store a result before this line returns.
                    result = provider.get();
                    // For example, if an inner recursive call stored A and this call obtained B,
                    // the values are kept only when A and B are the same object. Otherwise
                    // IllegalStateException is thrown.
                    this.result = checkResolved( this.result, result );
                    // Drops the reference to the source once the value is stored, so the source
                    // can be collected.
                    provider = null;
                }
            }
        }
        return (T)result;
    }
}
