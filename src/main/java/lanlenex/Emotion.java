package lanlenex;

/**
 * Definisce lo stato emotivo custom del bot conversazionale in base alla comparsa di
 * determinati elementi all'interno della frase inviata in input.
 */
public final class Emotion {
	/** Range minimo che un'emotion può raggiungere. */
	protected final float minValue;

	/** Range massimo che un'emotion può raggiungere. */
	protected final float maxValue;

	/**
	 * Valore corrente dell'emotion. E' inizializzato con il valore iniziale
	 * presente nella configurazione del CML.
	 */
	protected float value;

	/** Velocità di decadimento del valore di un'emotion. */
	protected final float decay;

	/** Valore precedente dell'emotion. usato per fare l'undo. */
	private float lastValue;

	/**
	 * The initial value is stored unclamped. It is brought into [minValue, maxValue] only by the
	 * next update or decay.
	 */
	protected Emotion(float minValue, float maxValue, float emoValue, float decay) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.value = emoValue;
		this.decay = decay;
		this.lastValue = this.value;
	}

	/**
	 * ADD and SUB start from lastValue, not from value, and lastValue changes only in decay. So
	 * with lastValue 5, two calls adding 2 both give 7, not 9. SET, MIN and MAX ignore the
	 * previous value, and the result is always clamped.
	 */
	protected final void update(AnswerRule.EmoValueType emoValueType, float emoValue) {
		switch (emoValueType) {
		case ADD:
			value = lastValue + emoValue;
			break;

		case SUB:
			value = lastValue - emoValue;
			break;

		case SET:
			value = emoValue;
			break;

		case MIN:
			value = minValue;
			break;

		case MAX:
			value = maxValue;
			break;
		}
		
		adjustValue();
	}

	/**
	 * Aggiorna l'emotion sommando un valore al suo valore precedente.
	 *
	 * @param emoValue valore da aggiungere.
	 */
	public final void update(float emoValue) {
		update(AnswerRule.EmoValueType.ADD, emoValue);
	}

	/**
	 * Fa decadere (diminuisce del valore di decay) il valore dell'emotion.
	 */
	public final void decay() {
		// Because value is saved first, the next ADD builds on the pre-decay value. Value 5 with
		// decay 1 gives 4, and adding 2 then gives 7.
		lastValue = value;
		value -= decay;
		
		adjustValue();
	}
	
	private final void adjustValue() {
		if (value < minValue)
			value = minValue;
		else if (value > maxValue)
			value = maxValue;
	}

	/**
	 * Reimplementa il metodo clone() per effettuare una copia profonda
	 * dell'emotion (value types).
	 *
	 * @return la copia dell'emotion.
	 */
	@Override
	public Emotion clone() {
		// The copy's lastValue equals the current value, not the original's lastValue.
		Emotion emotion = new Emotion(minValue, maxValue, value, decay);
		return emotion;
	}
}
