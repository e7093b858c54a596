package app.functional;

//6 arguments

public interface ThrowingHexaFunction<T1,T2,T3,T4,T5,T6,R> {
}
