package cell.function;

/** Takes two values; may throw. */
@FunctionalInterface
public interface IBiConsumer<T, U> {

	void accept(T t, U u) throws Exception;
}
