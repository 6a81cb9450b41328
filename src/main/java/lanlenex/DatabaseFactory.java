package lanlenex;

import lanlenex.util.Couple;
import lanlenex.util.SunriseSort;
import lanlenex.util.Triple;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Create and compile a Database using CMLFiles stored into a directory.
 */
public final class DatabaseFactory {
	/**
	 * Create a Database object filling it with data read by the specified
	 * directory. If the directory has CML-related files the database is
	 * automatically compiled.
	 *
	 * @param baseDirectory
	 * directory containing CML related files.
	 *
	 * @return the Database object.
	 *
	 * @throws DatabaseException
	 * when a database error occurred.
	 */
	public static final Database create(String baseDirectory) throws DatabaseException {
		Database database = new Database();

		create(database, baseDirectory);

		return database;
	}

	/**
	 * Populate the database using data read by the specified directory. If the
	 * directory has CML-related files the database is automatically compiled.
	 *
	 * @param database
	 * the target Database.
	 * @param baseDirectory
	 * directory containing CML related files.
	 *
	 * @throws DatabaseException
	 * when a database error occurred.
	 */
	@SuppressWarnings("unchecked")
	public static final void create(Database database, String baseDirectory)
			throws DatabaseException {
		// optimize and compile assume these lists are parallel: entry i of each name, category,
		// before, memory, emotion-change and attribute list belongs to entry i of the matching
		// object list.
		List<List<Answer>> categoriesList;
		List<String> categoriesNameList;
		List<Constraint> constraintsList;
		List<String> constraintsNameList;
		List<String> categoriesFile;
		List<Boolean> categoriesPrivate;
		List<AnswerRule> rulesList;
		List<String> rulesNameList;
		List<String> rulesBeforeList;
		List<String> rulesCategoryList;
		List<List<Couple<String, String>>> rulesMemoryItemsLists;
		List<List<Couple<String, String>>> rulesEmotionChangesLists;
		List<List<Couple<String, String>>> rulesAttributesLists;
		List<Emotion> emotionsList;
		List<String> emotionsNameList;
		List<Check> checksList;
		List<List<Couple<String, String>>> checksMemoryItemsLists;
		List<List<Couple<String, String>>> checksEmotionChangesLists;

		categoriesList = new ArrayList<List<Answer>>();
		categoriesNameList = new ArrayList<String>();
		constraintsList = new ArrayList<Constraint>();
		constraintsNameList = new ArrayList<String>();
		categoriesFile = new ArrayList<String>();
		categoriesPrivate = new ArrayList<Boolean>();
		rulesList = new ArrayList<AnswerRule>();
		rulesNameList = new ArrayList<String>();
		rulesBeforeList = new ArrayList<String>();
		rulesCategoryList = new ArrayList<String>();
		rulesMemoryItemsLists = new ArrayList<List<Couple<String, String>>>();
		rulesEmotionChangesLists = new ArrayList<List<Couple<String, String>>>();
		rulesAttributesLists = new ArrayList<List<Couple<String, String>>>();
		emotionsList = new ArrayList<Emotion>();
		emotionsNameList = new ArrayList<String>();
		checksList = new ArrayList<Check>();
		checksMemoryItemsLists = new ArrayList<List<Couple<String, String>>>();
		checksEmotionChangesLists = new ArrayList<List<Couple<String, String>>>();

		CMLListFactory.createFrom(baseDirectory, categoriesList, categoriesNameList, constraintsList,
				constraintsNameList, categoriesFile, categoriesPrivate, rulesList, rulesNameList, rulesBeforeList,
				rulesCategoryList, rulesMemoryItemsLists, rulesEmotionChangesLists, rulesAttributesLists, emotionsList,
				emotionsNameList, checksList, checksMemoryItemsLists, checksEmotionChangesLists);

		Answer[][] categoriesArray = optimize(
				database,
				categoriesList, categoriesNameList, constraintsList, constraintsNameList,
				rulesList, rulesNameList, rulesBeforeList, rulesCategoryList, rulesMemoryItemsLists, rulesEmotionChangesLists, rulesAttributesLists,
				emotionsList, emotionsNameList, checksList, checksMemoryItemsLists, checksEmotionChangesLists);

		compile(database, categoriesArray, rulesList, rulesMemoryItemsLists, rulesAttributesLists, checksList, checksMemoryItemsLists);

		// Listeners are notified only after every step succeeded; a DatabaseException above skips
		// notification.
		for (DatabaseListener listener : database.listenersList) {
			listener.databaseChanged();
		}
	}

	/**
	 * Resolves names to indices or object references, rewrites every %categoryName% in answers,
	 * rule memory items and rule attributes to %categoryIndex%, and stores rules, names, emotions
	 * and checks in the database. It returns the answers grouped by category index, for compile.
	 * It throws on an unknown before-rule, constrained emotion or emotion-change name, a numeric
	 * category reference, or a missing UNKNOWN category or unknown emotion.
	 */
	private static final Answer[][] optimize(
			Database database,
			List<List<Answer>> categoriesList, List<String> categoriesNameList,
			List<Constraint> constraintsList, List<String> constraintsNameList,
			List<AnswerRule> rulesList, List<String> rulesNameList, List<String> rulesBeforeList, List<String> rulesCategoryList,
			List<List<Couple<String, String>>> rulesMemoryItemsLists, List<List<Couple<String, String>>> rulesEmotionChangesLists, List<List<Couple<String, String>>> rulesAttributesLists,
			List<Emotion> emotionsList, List<String> emotionsNameList,
			List<Check> checksList, List<List<Couple<String, String>>> checksMemoryItemsLists, List<List<Couple<String, String>>> checksEmotionChangesLists
			) throws DatabaseException {
		Answer answer;
		AnswerRule rule;
		Check check;
		Constraint constraint;
		Couple<String, String> couple;
		AnswerRule[] rulesArray;
		Triple[][] ruleEmotionChangesArray;
		Triple[][] checksEmotionChangesArray;
		Answer[][] categoriesArray;
		Emotion[] emotionsArray;
		String[] emotionsNameArray;
		Check[] checksArray;
		String categoryName;
		String emotionName;

		int i;
		int c;
		int a;
		int indexUnknownCategory;
		int indexUnknownEmotion;
		List<Answer> cList;

		emotionsArray = new Emotion[emotionsList.size()];
		emotionsArray = emotionsList.toArray(emotionsArray);

		emotionsNameArray = new String[emotionsNameList.size()];
		emotionsNameArray = emotionsNameList.toArray(emotionsNameArray);

		categoriesArray = new Answer[categoriesList.size()][];

		String[] categoriesNameArray = new String[categoriesNameList.size()];
		categoriesNameArray = categoriesNameList.toArray(categoriesNameArray);

		// compilo le emotion changes delle regole e trasformo il nome degli
		// emotion in rispettivo indice
		ruleEmotionChangesArray = compileEmotionChangesList(
				rulesEmotionChangesLists, emotionsNameList);

		// compilo le emotion changes delle check e trasformo il nome degli
		// emotion in rispettivo indice
		checksEmotionChangesArray = compileEmotionChangesList(
				checksEmotionChangesLists, emotionsNameList);

		for (i = 0; i < rulesList.size(); i++) {
			rule = rulesList.get(i);
			categoryName = rulesCategoryList.get(i);

			// trasformo la stringa che rappresenta la category della regola in
			// un indice di categoria
			rule.categoryIndex = categoriesNameList.indexOf(categoryName);

			// trasformo le variazioni dell'emotional status da lista di coppie
			// nome-valore a matrice di triple indice-tipo-valore
			if (ruleEmotionChangesArray.length != 0)
				rule.emotionChanges = ruleEmotionChangesArray[i];
			else
				rule.emotionChanges = null;

			// trasformo la stringa che rappresenta la before della regola in un
			// riferimento a quella regola
			String before = rulesBeforeList.get(i);

			if (before != null) {
				// A before-reference resolves by name to the first rule with that name.
				int beforeAnswerRuleIndex = rulesNameList.indexOf(before);

				if (beforeAnswerRuleIndex == -1)
					throw new DatabaseException("[ <DatabaseFactory.AnswerRule>: cannot find a rule named \"" + before + "\" ]");

				// This is a direct object reference, not an index, so it stays valid after the
				// sort below reorders rulesArray.
				rule.beforeAnswerRule = rulesList.get(beforeAnswerRuleIndex);
			}
		}

		rulesArray = new AnswerRule[rulesList.size()];
		rulesArray = rulesList.toArray(rulesArray);

		// Only the array is reordered. rulesList keeps load order, which compile relies on to pair
		// rules with their memory items and attributes by index.
		SunriseSort.sorting(rulesArray);

		for (i = 0; i < checksList.size(); i++) {
			check = checksList.get(i);

			// trasformo le variazioni dell'emotional status da lista di coppie
			// nome-valore a matrice di triple indice-tipo-valore
			if (checksEmotionChangesArray.length != 0)
				check.emotionChanges = checksEmotionChangesArray[i];
			else
				check.emotionChanges = null;
		}

		checksArray = new Check[checksList.size()];
		checksArray = checksList.toArray(checksArray);

		for (i = 0; i < constraintsList.size(); i++) {
			constraint = constraintsList.get(i);
			emotionName = constraintsNameList.get(i);
			constraint.emoIndex = emotionsNameList.indexOf(emotionName);	// trasformo nome emotion vincolato in indice

			if (constraint.emoIndex == -1)
				throw new DatabaseException("[ <DatabaseFactory.Constraint>: cannot find an emotion named \"" + emotionName + "\" ]");
		}

		for (c = 0; c < categoriesList.size(); c++) {
			cList = categoriesList.get(c);

			for (a = 0; a < cList.size(); a++) {
				// verifica che non ci siano reference a categorie errate, ossia
				// non esistenti o con nome usato come indice
				answer = cList.get(a);
				// This check must run before the rewrite loop below, because afterwards every
				// reference is numeric and all would be rejected.
				checkForInvalidCategoryReference(answer.text);
			}
		}

		for (int m = 0; m < rulesMemoryItemsLists.size(); m++) {
			List<Couple<String, String>> memoryItemsList = rulesMemoryItemsLists.get(m);

			for (int n = 0; n < memoryItemsList.size(); n++) {
				// verifica che non ci siano reference a categorie errate, ossia
				// non esistenti o con nome usato come indice
				couple = memoryItemsList.get(n);
				checkForInvalidCategoryReference(couple.second);
			}
		}

		for (a = 0; a < rulesAttributesLists.size(); a++) {
			List<Couple<String, String>> attributesList = rulesAttributesLists.get(a);

			for (int b = 0; b < attributesList.size(); b++) {
				// verifica che non ci siano reference a categorie errate, ossia
				// non esistenti o con nome usato come indice
				couple = attributesList.get(b);
				checkForInvalidCategoryReference(couple.second);
			}
		}

		// creo una lista di constraint utile per evitare la duplicazioni di constraint (evito di scrivere due volte le stesse istruzioni)
		List<Constraint> newConstraintsList = new ArrayList<Constraint>();

		// Each category i rewrites its own tag everywhere, so the work grows with categories times
		// answers. For example, a category GREET at index 3 turns "Say %GREET%" into "Say %3%".
		// Names matching no category stay as names and fail later in
		// createPhraseTokenTreeFromString.
		for (i = 0; i < categoriesList.size(); i++) {
			// prepara le CustomSubstitution che rappresentono la categoria
			// nelle set come dati in input
			String tag = ("%" + categoriesNameList.get(i) + "%");	// nome categoria con i segni di percentuale
			String newTag = "%" + i + "%";	// solo il numero della categoria con i segni percentuale (alla fine rappresenterà il riferimento per CategoryToken

			for (c = 0; c < categoriesList.size(); c++) {
				cList = categoriesList.get(c);

				for (a = 0; a < cList.size(); a++) {
					// sostituisce tutte le occorrenze dei tag con newTag
					// (numero categoria - riferimento per CategoryToken)
					answer = cList.get(a);
					answer.text = answer.text.replaceAll(tag, newTag);
					
					// aggiorna l'array dei vincoli
					if (answer.constraintsArray != null) {
						for (int k = 0; k < answer.constraintsArray.length; k++) {
							// A constraint equal by equals() to one already collected is replaced
							// by that first instance, so equal constraints share one object.
							// Repeating this for every i changes nothing after the first pass.
							int j = newConstraintsList.indexOf(answer.constraintsArray[k]);
							
							if (j == -1) {
								// non contiene il constraint + lo aggiungo alla lista
								newConstraintsList.add(answer.constraintsArray[k]);
							} else {
								// j contiene l'indice del constraint
								answer.constraintsArray[k] = newConstraintsList.get(j);	// lo sovrascrivo con quello originale (in modo da non duplicare)
							}
						}
					}
				}
			}

			for (int m = 0; m < rulesMemoryItemsLists.size(); m++) {
				List<Couple<String, String>> memoryItemsList = rulesMemoryItemsLists.get(m);

				for (int n = 0; n < memoryItemsList.size(); n++) {
					// sostituisce tutte le occorrenze dei tag con newTag
					// (numero categoria - riferimento per CategoryToken)
					couple = memoryItemsList.get(n);
					couple.second = couple.second.replaceAll(tag, newTag);
				}
			}

			// The checks' memory items refer to categories the same way.
			for (int m = 0; m < checksMemoryItemsLists.size(); m++) {
				List<Couple<String, String>> memoryItemsList = checksMemoryItemsLists.get(m);

				for (int n = 0; n < memoryItemsList.size(); n++) {
					couple = memoryItemsList.get(n);
					couple.second = couple.second.replaceAll(tag, newTag);
				}
			}

			for (a = 0; a < rulesAttributesLists.size(); a++) {
				List<Couple<String, String>> attributesList = rulesAttributesLists.get(a);

				for (int b = 0; b < attributesList.size(); b++) {
					// sostituisce tutte le occorrenze dei tag con newTag
					// (numero categoria - riferimento per CategoryToken)
					couple = attributesList.get(b);
					couple.second = couple.second.replaceAll(tag, newTag);
				}
			}
		}

		for (i = 0; i < categoriesList.size(); i++) {
			// trasforma la lista in un vero e proprio array di liste di
			// Answer
			List<Answer> answersList = categoriesList.get(i);
			categoriesArray[i] = new Answer[answersList.size()];

			categoriesArray[i] = answersList.toArray(categoriesArray[i]);
		}

		//
		// Verifica e recupera l'indice della categoria "UNKNOWN"
		//
		indexUnknownCategory = -1;

		// The match is exact and case-sensitive. With duplicate names the last index wins, because
		// the loop does not stop.
		for (i = 0; i < categoriesNameList.size(); i++) {
			categoryName = categoriesNameList.get(i);

			if ("UNKNOWN".equals(categoryName)) {
				indexUnknownCategory = i;
			}
		}

		if (indexUnknownCategory == -1)
			throw new DatabaseException("[ <DatabaseFactory>: Cannot find the \"UNKNOWN\" category! ]");

		//
		// Verifica e recupera l'indice dell'emotion "unknown"
		//
		indexUnknownEmotion = -1;

		for (i = 0; i < emotionsNameList.size(); i++) {
			emotionName = emotionsNameList.get(i);

			// The emotion is named in lower case, unlike the UNKNOWN category.
			if ("unknown".equals(emotionName))
				indexUnknownEmotion = i;
		}

		if (indexUnknownEmotion == -1)
			throw new DatabaseException("[ <DatabaseFactory>: Cannot find the \"unknown\" emotion! ]");

		// These fields are written only after every check above has passed, so a DatabaseException
		// leaves them unchanged.
		database.rulesArray = rulesArray;
		database.categoriesNameArray = categoriesNameArray;
		database.emotionsPrototype = emotionsArray;
		database.emotionsNameArray = emotionsNameArray;
		database.checksArray = checksArray;
		database.indexUnknownCategory = indexUnknownCategory;
		database.indexUnknownEmotion = indexUnknownEmotion;

		return categoriesArray;
	}

	/**
	 * Builds Phrase trees for answers, rule and check memory items and rule attributes, and stores
	 * the categories in the database. Answer texts must already carry the %index% references
	 * written by optimize.
	 */
	private static final void compile(
			Database database, 
			Answer[][] categoriesArray, List<AnswerRule> rulesList,
			List<List<Couple<String, String>>> rulesMemoryItemsLists, List<List<Couple<String, String>>> rulesAttributesLists,
			List<Check> checksList, List<List<Couple<String, String>>> checksMemoryItemsLists
			) throws DatabaseException {
		Answer answer;
		AnswerRule rule;
		Check check;
		Couple<String, String> couple;
		Couple[] memoryItems;
		Couple[] attributesArray;
		Phrase phrase;

		int r;
		int a;
		int m;
		int c;

		// This runs in two passes. Every category's root Phrase exists before any tree is built,
		// so a ReferenceToken can point at any category, including a later one or its own.
		database.categoriesArray = new Phrase[categoriesArray.length][];

		for (c = 0; c < database.categoriesArray.length; c++) {
			database.categoriesArray[c] = new Phrase[categoriesArray[c].length];

			for (a = 0; a < database.categoriesArray[c].length; a++) {
				// crea l'albero base per le phrase
				database.categoriesArray[c][a] = new Phrase(categoriesArray[c][a].constraintsArray);
			}
		}

		// IMPORTANTE: i riferimenti alle categorie sono mandati qui'
		// i tree delle categorie sono completi
		for (c = 0; c < database.categoriesArray.length; c++) {
			for (a = 0; a < database.categoriesArray[c].length; a++) {
				// crea l'albero delle phrase
				answer = categoriesArray[c][a];
				createPhraseTokenTreeFromString(answer.text, database.categoriesArray[c][a], database.categoriesArray);
			}
		}

		// compilo gli item di memory
		for (r = 0; r < rulesList.size(); r++) {
			// rulesList is in load order, not sorted order, so index r still pairs each rule with
			// its memory items.
			rule = rulesList.get(r);

			// creo un array di coppie chiave-valore per fare il dump della lista
			// di coppie nome-item di memoria in modo più veloce
			List<Couple<String, String>> memoryItemsList = rulesMemoryItemsLists.get(r);
			// Though declared raw, the array holds Couple<String, Phrase>. A rule with no items
			// gets an empty array, never null.
			memoryItems = new Couple[memoryItemsList.size()];

			for (m = 0; m < memoryItems.length; m++) {
				couple = memoryItemsList.get(m);

				phrase = new Phrase();
				createPhraseTokenTreeFromString(couple.second,
						phrase, database.categoriesArray);

				memoryItems[m] = new Couple<String, Phrase>(couple.first,
						phrase);
			}

			rule.memoryItems = memoryItems;
		}

		// compilo gli item di memory
		for (c = 0; c < checksList.size(); c++) {
			check = checksList.get(c);

			// creo un array di coppie chiave-valore per fare il dump della lista
			// di coppie nome-item di memoria in modo più veloce
			List<Couple<String, String>> memoryItemsList = checksMemoryItemsLists.get(c);
			memoryItems = new Couple[memoryItemsList.size()];

			for (m = 0; m < memoryItems.length; m++) {
				couple = memoryItemsList.get(m);

				phrase = new Phrase();
				createPhraseTokenTreeFromString(couple.second,
						phrase, database.categoriesArray);

				memoryItems[m] = new Couple<String, Phrase>(couple.first,
						phrase);
			}

			check.memoryItems = memoryItems;
		}

		// compilo i messaggi di stato (ossia attributes)
		// operazione abbastanza simile a come compilato l'item di memory
		for (r = 0; r < rulesList.size(); r++) {
			rule = rulesList.get(r);

			// creo un array di coppie chiave-valore per fare il dump della lista
			// di coppie nome-attributo in modo più veloce
			List<Couple<String, String>> attributesList = rulesAttributesLists.get(r);

			// Unlike memory items, a missing or empty attribute list yields null rather than an
			// empty array.
			if (attributesList != null && !attributesList.isEmpty()) {
				attributesArray = new Couple[attributesList.size()];

				for (a = 0; a < attributesArray.length; a++) {
					couple = attributesList.get(a);

					phrase = new Phrase();
					createPhraseTokenTreeFromString(couple.second,
							phrase, database.categoriesArray);

					attributesArray[a] = new Couple<String, Phrase>(
							couple.first, phrase);
				}
				rule.attributesArray = attributesArray;
			} else
				rule.attributesArray = null;
		}
	}

	/**
	 * There are four token kinds: %name% for categories or application values, #name# for memory
	 * items, $n$ for back substitutions, and *Plugin* or *Plugin(args)* for plug-ins. Names allow
	 * only word characters, ':' and '>', so text such as "50% off 20%" is no token. Plug-in
	 * arguments may also hold '|', ',', '$', '%' and '#'.
	 */
	private static Pattern pattern
			= Pattern.compile("(%[\\w:>]+?%|#[\\w:>]+?#|\\$[\\w:>]+?\\$|\\*[\\w:>|\\.]+?(?:\\([\\w:>|,\\$%#]+?\\))?\\*)");

	/**
	 * Splits the text into alternating literal and special tokens and passes them to phrase. The
	 * list always starts and ends with a StringToken, which may be empty. "Hi #name#!" gives "Hi
	 * ", MemoryToken(name), "!"; text with no tokens gives a single StringToken.
	 */
	@SuppressWarnings("unchecked")
	private static final void createPhraseTokenTreeFromString(
			String answerText, Phrase phrase, Phrase[][] categoriesArray
			) throws DatabaseException {
		Matcher matcher;
		List<PhraseToken> tokens;
		PhraseToken token;
		StringToken stringToken;
		int backSubstitutionIndex;
		int categoryIndex;
		int index;
		int i;
		String tokenContent;
		String pluginClassName;
		ReferenceToken categoryToken;
		PluginToken pluginToken;
		MemoryToken memoryToken;
		BackSubstitutionToken backSubstitutionToken;
		StringBuffer string;
		String stringParameters;
		String[] parametersArray;
		Phrase[] phraseArray;

		matcher = pattern.matcher(answerText);
		tokens = new Vector<PhraseToken>();

		while (matcher.find()) {
			string = new StringBuffer();
			// With a fresh buffer and an empty replacement, this yields exactly the literal text
			// between the previous match and this one.
			matcher.appendReplacement(string, "");
			stringToken = new StringToken(new StringBuilder(string));
			tokens.add(stringToken);
			string = new StringBuffer(matcher.group());
			// Strips the two sign characters. The first character selects the case below, and the
			// pattern admits no other first character.
			tokenContent = string.substring(1, string.length() - 1);

			switch (string.charAt(0)) {
			case '$':
				// Back Substitution
				try {
					// Letters or underscores make this throw. Negative indices cannot occur, since
					// the pattern admits no '-'.
					backSubstitutionIndex = Integer.valueOf(tokenContent);
				} 
				catch (NumberFormatException e) {
					throw new DatabaseException("[ <DatabaseFactory.BackSubstitutionToken>: \"" + tokenContent + "\" is not a valid back substituion's index! ]");
				}

				backSubstitutionToken = new BackSubstitutionToken(backSubstitutionIndex);
				tokens.add(backSubstitutionToken);
				break;

			case '%':
				// category reference or reference to strings in application
				// memory
				if ("USER_ACCOUNT".equals(tokenContent)
						|| "USER_NAME".equals(tokenContent)
						|| "USER_MESSAGE".equals(tokenContent)) {
					// application memory reference:
					// si cerca il token della string mediante il nome del
					// parametro
					token = new StaticToken(tokenContent);
					tokens.add(token);
				} else
				// category reference
				{
					try {
						// Names have been rewritten to indices by now, so a name still here
						// matched no category and is reported as invalid.
						categoryIndex = Integer.valueOf(tokenContent);
						categoryToken = new ReferenceToken(categoriesArray[categoryIndex]);
					} catch (NumberFormatException e) {
						throw new DatabaseException("[ <DatabaseFactory.ReferenceToken>: \"" + tokenContent + "\" is not a valid category's index! ]");
					}
					tokens.add(categoryToken);
				}
				break;

			case '*':
				// plug-in token
				index = tokenContent.indexOf("(");

				if (index != -1) {
					// Example: "Foo(a,$1$)" gives class name Foo and parameters "a,$1$)". The
					// trailing ')' only produces a trailing empty piece, which split drops,
					// leaving "a" and "$1$". '|' also separates parameters.
					pluginClassName = tokenContent.substring(0, index);
					stringParameters = tokenContent.substring(index + 1);

					Pattern parametersSeparators = Pattern.compile("[\\(|\\),]");
					parametersArray = parametersSeparators.split(stringParameters);
					phraseArray = new Phrase[parametersArray.length];

					// Each parameter becomes its own Phrase without constraints and is parsed
					// recursively, so it may hold references, memory items or back substitutions.
					for (i = 0; i < phraseArray.length; i++) {
						phraseArray[i] = new Phrase((Constraint[]) null);
					}

					for (i = 0; i < phraseArray.length; i++) {
						createPhraseTokenTreeFromString(parametersArray[i], phraseArray[i], categoriesArray);
					}

					pluginToken = new PluginToken(pluginClassName, phraseArray);
				} else {
					pluginClassName = tokenContent;
					pluginToken = new PluginToken(pluginClassName);
				}

				tokens.add(pluginToken);
				break;

			case '#':
				// item di memoria
				memoryToken = new MemoryToken(tokenContent);
				tokens.add(memoryToken);
				break;
			}
		}

		string = new StringBuffer();
		matcher.appendTail(string);
		stringToken = new StringToken(new StringBuilder(string));
		tokens.add(stringToken);

		phrase.insertTokensList(tokens);
	}

	/**
	 * Returns one row per input list, each holding (emotion index, operation, value) triples in
	 * input order. After trimming, a value must be MIN_VALUE, MAX_VALUE, or '+', '-' or '='
	 * followed by a number. Examples: "+ 2.5" gives (i, ADD, 2.5), "-3" gives (i, SUB, 3.0), "=-1"
	 * gives (i, SET, -1.0).
	 */
	private static Triple<Integer, AnswerRule.EmoValueType, Float>[][] compileEmotionChangesList(
			List<List<Couple<String, String>>> emotionChangesLists,
			List<String> emotionsNameList
			) throws DatabaseException {
		Triple[][] emotionChangesArray;
		List<Couple<String, String>> emotionChangesList;
		String emoName;
		String emoValue;

		emotionChangesArray = new Triple[emotionChangesLists.size()][];

		for (int i = 0; i < emotionChangesLists.size(); i++) {
			emotionChangesList = emotionChangesLists.get(i);
			emotionChangesArray[i] = new Triple[emotionChangesList.size()];

			for (int j = 0; j < emotionChangesList.size(); j++) {
				Couple<String, String> couple = emotionChangesList.get(j);
				emoName = couple.first;
				emoValue = couple.second;

				int emoIndex = emotionsNameList.indexOf(emoName);	// trasforma nome emotion vincolato in indice

				if (emoIndex == -1)
					throw new DatabaseException("[ <DatabaseFactory.AnswerRule>: cannot find the emotion named \"" + emoName + "\"! ]");

				// prepara una struttura dove per ogni emotion si inserisce
				// indice, tipo di operazione, e valore
				AnswerRule.EmoValueType emoValueType;
				float floatEmoValue;

				emoValue = emoValue.trim();

				// find the operation type
				if ("MIN_VALUE".equals(emoValue))
					emoValueType = AnswerRule.EmoValueType.MIN;
				else if ("MAX_VALUE".equals(emoValue))
					emoValueType = AnswerRule.EmoValueType.MAX;
				else switch (emoValue.charAt(0)) {
					case '+':
						emoValueType = AnswerRule.EmoValueType.ADD;
						break;

					case '-':
						emoValueType = AnswerRule.EmoValueType.SUB;
						break;

					case '=':
						emoValueType = AnswerRule.EmoValueType.SET;
						break;

					default:
						throw new DatabaseException("[ <DatabaseFactory.AnswerRule>: operator \"" + emoValue.charAt(0) + "\" is not valid for emotion ]");
					}

				if (emoValueType != AnswerRule.EmoValueType.MAX
						&& emoValueType != AnswerRule.EmoValueType.MIN) {
					// find the emotion value
					emoValue = emoValue.substring(1).trim();

					try {
						floatEmoValue = Float.parseFloat(emoValue);
					} 
					catch (Exception e) {
						throw new DatabaseException("[ <DatabaseFactory.AnswerRule>: value \"" + emoValue + "\" is not valid number for emotion ]");
					}

					// ADD and SUB carry the sign in the operator, so their number must not be
					// negative; SET may be.
					if (emoValueType != AnswerRule.EmoValueType.SET) {
						if (floatEmoValue < 0)
							throw new DatabaseException("[ <DatabaseFactory.AnswerRule>: value \"" + emoValue + "\" is negative! ]");
					}
				} else {
					// MIN and MAX take their target from the Emotion's own bounds, so
					// Emotion.update ignores this value.
					floatEmoValue = 0.0f;
				}

				emotionChangesArray[i][j] = new Triple<Integer, AnswerRule.EmoValueType, Float>(emoIndex, emoValueType, floatEmoValue);
			}
		}

		return emotionChangesArray;
	}

	/**
	 * Rejects any %...% reference whose name parses as an int, such as %3%, because numeric
	 * references are kept for the indices written by optimize. It does not check that a named
	 * category exists.
	 */
	private static void checkForInvalidCategoryReference(String CMLString) throws DatabaseException {
		Pattern customSubstitution = Pattern.compile("%[\\w^%]+%");
		Matcher matcher = customSubstitution.matcher(CMLString);

		while (matcher.find()) {
			String group = matcher.group(0);
			String categoryName = group.substring(1, group.length() - 1);
			
			//
			// Category reference cannot be a valid number!
			//
			try {
				Integer.parseInt(categoryName);
				throw new DatabaseException(
						"[ <DatabaseFactory.Answer>: Invalid category reference: \"" + categoryName + "\"! Category reference cannot be a valid number! ]");
			}
			catch (NumberFormatException e) {
				// not a number: the reference is acceptable
			}
		}
	}
}
