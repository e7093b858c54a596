package app.functional;

// 5 arguments

public interface ThrowingPentaFunction<T1,T2,T3,T4,T5,R> {

}
