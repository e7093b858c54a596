package app.functional;

// 4 arguments

public interface ThrowingQuadFunction<T1, T2, T3, T4, R> {

}
