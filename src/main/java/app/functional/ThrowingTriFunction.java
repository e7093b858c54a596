package app.functional;

// 3 arguments
public interface ThrowingTriFunction<T1,T2,T3,R> {
}
