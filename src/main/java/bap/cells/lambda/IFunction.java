package bap.cells.lambda;

/** A function from T to R. */
@FunctionalInterface
public interface IFunction<T, R> {

	R apply(T t);
}
