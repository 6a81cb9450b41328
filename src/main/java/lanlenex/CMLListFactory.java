/*
 * Reads every .cml and .xml file in a directory with a SAX handler and appends answer categories,
 * emotion constraints, rules, emotions and checks to lists that the caller owns. createFrom builds
 * one handler per file; its constructor parses the file at once, and startElement/endElement keep
 * stacks of the open CATEGORY, REQUIRED, RULE and CHECK tags so that nested tags attach to the
 * right enclosing entry. After all files are read, createFrom rewrites answer texts, rule memory
 * values and extra rule attributes, turning inline "[[a|b]]" or "{{a|b}}" alternatives into
 * generated categories referenced as "%name%". Lists sharing a prefix are index-aligned: whenever
 * one gains an entry, its partners gain the matching entry.
 */
package lanlenex;

import lanlenex.util.Couple;
import lanlenex.util.Rand;
import lanlenex.util.ScanDirectory;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * SAX content handler used once per file. The list fields point at the caller's lists, so entries
 * accumulate across files, while the stacks are created fresh in each constructor and track
 * nesting within one file only.
 */
class CMLListFactory extends DefaultHandler {

	/**
	 * True only between the start and end of a CML tag; both handlers ignore every other tag while
	 * it is false.
	 */
	private boolean cml = false;
	private final String fileName;
	private List<List<Answer>> categoriesList;
	private List<String> categoriesNameList;
	private List<String> categoriesFile;
	private List<Boolean> categoriesPrivate;
	/**
	 * The top list receives incoming ANSWER tags; CATEGORY pushes its list, and so does a RULE
	 * without a "category" attribute, and each is popped at its end tag.
	 */
	private Stack<List<Answer>> answersListsStack;
	
	// Constraint-related data structures
	private Stack<Constraint> currentConstraintsStack = new Stack<Constraint>();
	/**
	 * Each REQUIRED tag adds its Constraint here and its "emo" name to constraintsNameList at the
	 * same index.
	 */
	private List<Constraint> constraintsList;
	private List<String> constraintsNameList;
	
	// Rules-related data structures
	private List<AnswerRule> rulesList;
	private List<String> rulesNameList;
	private List<String> rulesBeforeList;
	private List<String> rulesCategoryList;	
	/**
	 * Open RULE elements, innermost on top; its name becomes the "before" of a nested rule, and
	 * emptiness tells whether a tag sits inside any rule.
	 */
	private Stack<AnswerRule> rulesStack;
	private List<List<Couple<String, String>>> rulesMemoryItemsLists;
	private Stack<List<Couple<String, String>>> memoryItemsListsStack;
	/**
	 * One entry per open RULE or CHECK; false when the compact itemName/itemValue form was used,
	 * which then forbids MEMORY child tags.
	 */
	private Stack<Boolean> memoryTagEnabledStack;
	private List<List<Couple<String, String>>> rulesEmotionChangesLists;
	private Stack<List<Couple<String, String>>> emotionChangesListsStack;
	/**
	 * Same scheme as memoryTagEnabledStack, but for the compact emoName/emoValue form and CHANGE
	 * child tags.
	 */
	private Stack<Boolean> changeTagEnabledStack;
	/**
	 * True when the open RULE had no "category" attribute and therefore owns a generated category
	 * on answersListsStack, which endElement must check for answers and pop.
	 */
	private Stack<Boolean> innerAnswersStack;
	private List<List<Couple<String, String>>> rulesAttributesLists;
	
	// Emotions-related data structures
	private List<Emotion> emotionsList;
	private List<String> emotionsNameList;
	
	// Check-related data structures
	private List<Check> checksList;
	/**
	 * Non-null only while inside a CHECK tag; it makes MEMORY and CHANGE write to the last entries
	 * of the check lists instead of the rule stacks.
	 */
	private Check currentCheck;
	private List<List<Couple<String, String>>> checksEmotionChangesLists;
	private List<List<Couple<String, String>>> checksMemoryItemsLists;
	
	/**
	 * Parses every <tt>"*.cml"</tt> and <tt>"*.xml"</tt> file of the given directory and fills the given lists
	 * with the categories, constraints, rules, emotions and checks found.
	 */
	protected static final void createFrom(
			String dirName,
			List<List<Answer>> categoriesList,
			List<String> categoriesNameList,
			List<Constraint> constraintsList,
			List<String> constraintsNameList,
			List<String> categoriesFile,
			List<Boolean> categoriesPrivate,
			List<AnswerRule> rulesList,
			List<String> rulesNameList,
			List<String> rulesBeforeList,
			List<String> rulesCategoryList,
			List<List<Couple<String, String>>> rulesMemoryItemsLists,
			List<List<Couple<String, String>>> rulesEmotionChangesLists,
			List<List<Couple<String, String>>> rulesAttributesLists,
			List<Emotion> emotionsList,
			List<String> emotionsNameList,
			List<Check> checksList,
			List<List<Couple<String, String>>> checksMemoryItemsLists,
			List<List<Couple<String, String>>> checksEmotionChangesLists
	) throws DatabaseException {
		// The pattern keeps file names ending in ".cml" or ".xml".
		ScanDirectory directory = new ScanDirectory(dirName, "\\.[cx]ml$");
		for(String fileName: directory.list()) {
			// Constructing the handler parses the file immediately. Since every instance appends
			// to the same lists, a category name declared in two files resolves to one shared
			// answer list.
			new CMLListFactory(
					fileName, categoriesList, categoriesNameList,
					constraintsList, constraintsNameList, categoriesFile, categoriesPrivate, rulesList, rulesNameList, rulesBeforeList,
					rulesCategoryList, rulesMemoryItemsLists, rulesEmotionChangesLists, rulesAttributesLists,
					emotionsList, emotionsNameList, checksList, checksMemoryItemsLists, checksEmotionChangesLists
				);
		}
		// Ora bisogna verificare l'annidamento interno delle categorie ed eliminare l'annidamento utilizzando le nuove categorie da creare.
		List<List<Answer>> categoriesListCloned = new ArrayList<List<Answer>>(categoriesList);
		// Iterates over a copy because findNestedInnerCategories appends new categories to
		// categoriesList; walking the live list while it grows would throw
		// ConcurrentModificationException. The generated categories are already resolved by the
		// recursion and need no further pass.
		for(List<Answer> category: categoriesListCloned) {
			for(Answer answer: category)
				answer.text = findNestedInnerCategories(answer.text, categoriesList, categoriesNameList, categoriesFile, categoriesPrivate);
		}
		
		// Cerco possibili inner category anche nei valori delle memorie create nelle rules
		for(List<Couple<String, String>> memoryItemsList: rulesMemoryItemsLists) {
			// Memory values set by rules get the same inline-alternative rewrite; memory values
			// and emotion changes of checks are not rewritten here.
			for(Couple<String, String> memoryItem: memoryItemsList)
				memoryItem.second = findNestedInnerCategories(memoryItem.second, categoriesList, categoriesNameList, categoriesFile, categoriesPrivate);
		}
		
		// Extra RULE attributes, collected in startElement, are rewritten the same way.
		for(List<Couple<String, String>> attributesList: rulesAttributesLists) {
			for(Couple<String, String> attribute: attributesList)
				attribute.second = findNestedInnerCategories(attribute.second, categoriesList, categoriesNameList, categoriesFile, categoriesPrivate);
		}
	}
	
	/**
	 * Stores the caller's lists, creates empty per-file stacks, then parses fileName, so all field
	 * setup must stay ahead of the parse call.
	 */
	private CMLListFactory(
			String fileName,
			List<List<Answer>> categoriesList,
			List<String> categoriesNameList,
			List<Constraint> constraintsList,
			List<String> constraintsNameList,
			List<String> categoriesFile,
			List<Boolean> categoriesPrivate,
			List<AnswerRule> rulesList,
			List<String> rulesNameList,
			List<String> rulesBeforeList,
			List<String> rulesCategoryList,
			List<List<Couple<String, String>>> rulesMemoryItemsLists,
			List<List<Couple<String, String>>> rulesEmotionChangesLists,
			List<List<Couple<String, String>>> rulesAttributesLists,
			List<Emotion> emotionsList,
			List<String> emotionsNameList,
			List<Check> checksList,
			List<List<Couple<String, String>>> checksMemoryItemsLists,
			List<List<Couple<String, String>>> checksEmotionChangesLists
	) throws DatabaseException {
		this.categoriesList = categoriesList;
		this.categoriesNameList = categoriesNameList;
		this.constraintsList = constraintsList;
		this.constraintsNameList = constraintsNameList;
		this.categoriesFile = categoriesFile;
		this.categoriesPrivate = categoriesPrivate;
		this.answersListsStack = new Stack<List<Answer>>();		
		this.rulesList = rulesList;
		this.rulesNameList = rulesNameList;
		this.rulesBeforeList = rulesBeforeList;
		this.rulesCategoryList = rulesCategoryList;
		this.rulesMemoryItemsLists = rulesMemoryItemsLists;
		this.rulesEmotionChangesLists = rulesEmotionChangesLists;
		this.rulesAttributesLists = rulesAttributesLists;
		this.rulesStack = new Stack<AnswerRule>();
		this.memoryItemsListsStack = new Stack<List<Couple<String, String>>>();
		this.memoryTagEnabledStack = new Stack<Boolean>();
		this.emotionChangesListsStack = new Stack<List<Couple<String, String>>>();
		this.changeTagEnabledStack = new Stack<Boolean>();
		this.innerAnswersStack = new Stack<Boolean>();
		this.fileName = fileName;
		this.emotionsList = emotionsList;
		this.emotionsNameList = emotionsNameList;
		
		this.checksList = checksList;
		this.checksMemoryItemsLists = checksMemoryItemsLists;
		this.checksEmotionChangesLists = checksEmotionChangesLists;
		
		try {
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			// Turning off both external entity features keeps the parser from resolving entity
			// content from outside the file.
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlReader.setContentHandler(this);
			xmlReader.setErrorHandler(null);
      
			// Apro il file xml che contiene tutte le categorie ....
			try (FileReader fileReader = new FileReader(fileName)) {
				InputSource inputSource = new InputSource(fileReader);
      
				// Parso il contenuto del file xml, categoria dopo categoria ...
				xmlReader.parse(inputSource);
			}
		} catch(Exception e) {
			// Any failure, including a DatabaseException raised by the handlers, is rethrown as a
			// new DatabaseException that names the file; the reader has already been closed by
			// try-with-resources.
			e.printStackTrace();
			throw new DatabaseException(" Error in file \"" + fileName + "\"!\n" + e.getLocalizedMessage());
		}
	}

	/**
	 * Dispatches on the tag's local name compared case-insensitively; attribute names are still
	 * matched exactly, so "Name" is not the same as "name".
	 */
	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// I nomi dei tag sono da ritenersi case-insensitive

		if("CML".equalsIgnoreCase(localName)) {
			cml = true;
			return;
		} else if(!cml)
			return;
		
		// A CATEGORY tag opens an answer list that stays on answersListsStack until its end tag,
		// so nested ANSWER tags append to it.
		if("CATEGORY".equalsIgnoreCase(localName)) {
			// Controllo gli attributi richiesti per la categoria (che siano stati usati correttamente)
			String categoryName = attributes.getValue("name");
			String privateString = attributes.getValue("private");
			
			if(categoryName == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"name\" attribute in \"CATEGORY\" tag! ]");
			
			boolean privateBoolean;
			// A missing "private" attribute means false; Boolean.parseBoolean returns true only
			// for "true" ignoring case, so any other text also gives false.
			if(privateString == null)
				privateBoolean = false;
			else try {
				privateBoolean = Boolean.parseBoolean(privateString);
			} catch(NumberFormatException nfe) {
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Invalid value for \"private\" attribute in \"CATEGORY\" tag! ]");
			}
			
			// Controllo che il nome della categoria non sia un intero
			boolean isNumber = true;
			// Rejects names that Integer.valueOf accepts, for example "42" or "-7", while "a42"
			// passes.
			try {
				Integer.valueOf(categoryName);
			} catch(NumberFormatException e) {
				isNumber = false;
			}
			
			if(isNumber)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Invalid name: \"" + categoryName + "\"! Category name cannot be a number! ]");
			
			// These three names are reserved for static tokens and may not be used as category
			// names.
			if("USER_ACCOUNT".equals(categoryName) || "USER_NAME".equals(categoryName) || "USER_MESSAGE".equals(categoryName))
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Invalid name: \"" + categoryName + "\"! Category name cannot be the name of a static token!");

			// Se ho già creato la lista per questa categoria, la riuso
			int i = categoriesNameList.indexOf(categoryName);
			// A first declaration creates and registers a new list. A repeated name reuses the
			// existing list, and the file and private flag recorded at the first declaration are
			// kept.
			if(i == -1) {
				List<Answer> answersList = new ArrayList<Answer>();
				answersListsStack.push(answersList);
				categoriesList.add(answersList);
				categoriesNameList.add(categoryName);
				categoriesFile.add(fileName);
				categoriesPrivate.add(privateBoolean);
			}
			else {
				answersListsStack.push(categoriesList.get(i));
			}
		}
		else if("ANSWER".equalsIgnoreCase(localName)) {
			// Un tag "ANSWER" deve stare in un tag "CATEGORY" o in un tag "RULE" con risposte interne
			if(this.answersListsStack.isEmpty() && (this.rulesStack.isEmpty() || !this.innerAnswersStack.peek()))
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: \"ANSWER\" tag must be inside a \"RULE\" tag or a \"CATEGORY\" tag! ]");

			// Controllo gli attributi richiesti per la risposta (che siano stati usati correttamente)
			String text = attributes.getValue("text");
			String multi = attributes.getValue("multi");
			int intMulti;
			
			// "multi" defaults to 1 and must parse as a positive int; for example, multi="3"
			// appends three separate Answer objects with the same text.
			if(multi != null)
				try {
					intMulti = Integer.parseInt(multi);
				} catch(NumberFormatException nfe) {
					throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Attribute \"multi\" in tag \"ATTRIBUTE\" must be a valid number! ]");
				}				
			else intMulti = 1;
			if(intMulti <= 0)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Attribute \"multi\" in tag \"ATTRIBUTE\" must be grater than zero! ]");

			// Creo la risposta "multi" volte, con tutti i constraints dei tag "REQUIRED" che la racchiudono
			for(int i = 0; i < intMulti; i++) {
				// Each Answer receives the stack of constraints from the REQUIRED tags that
				// currently enclose it.
				Answer a = new Answer(text, this.currentConstraintsStack);
				this.answersListsStack.peek().add(a);
			}
		}
		else if("REQUIRED".equalsIgnoreCase(localName)) {
			// Controllo gli attributi richiesti per il constraint (che siano stati usati correttamente)
			String emo = attributes.getValue("emo");
			String type = attributes.getValue("type");
			String value = attributes.getValue("value");
			String min = attributes.getValue("min");
			String max = attributes.getValue("max");
			
			// Requires "emo" and "type", plus either "value" alone or both "min" and "max".
			// value="3" passes, min="1" max="5" passes, and value with min, or min alone, is
			// rejected.
			if(emo == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"emo\" attribute in \"REQUIRED\" tag! ]");
			
			if(type == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"type\" attribute in \"REQUIRED\" tag! ]");
			
			if(value == null && min == null && max == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"value\" attribute (or \"min\" and \"max\") in \"REQUIRED\" tag! ]");
			
			if(value != null && (min != null || max != null))
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Too many attribute for \"REQUIRED\" tag! Use \"value\" (or \"min\" and \"max\") instead! ]");
			
			if(min != null && max == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"max\" attribute in \"REQUIRED\" tag! ]");
			
			if(min == null && max != null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"min\" attribute in \"REQUIRED\" tag! ]");
			
			Constraint newConstraint = new Constraint(type, value, min, max);
			// Pushed here and popped at the matching end tag, so the constraint applies only to
			// answers, rules and checks nested inside this REQUIRED tag.
			currentConstraintsStack.push(newConstraint);
			
			// The constraint list and the emo-name list grow together, keeping the same index for
			// each constraint.
			constraintsList.add(newConstraint);
			constraintsNameList.add(emo);
		}
		else if("RULE".equalsIgnoreCase(localName)) {
			// Attribute pairs itemName/itemValue and emoName/emoValue must both be present or both
			// absent; "regexp" is mandatory.
			String name = attributes.getValue("name");
			String before = attributes.getValue("before");
			String regexp = attributes.getValue("regexp");
			String category = attributes.getValue("category");
			String emoName = attributes.getValue("emoName");
			String emoValue = attributes.getValue("emoValue");
			String priority = attributes.getValue("priority");
			String itemName = attributes.getValue("itemName");
			String itemValue = attributes.getValue("itemValue");
			
			if(regexp == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"regexp\" attribute in \"RULE\" tag! ]");
			
			if(itemName != null && itemValue == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"itemValue\" attribute in \"RULE\" tag! ]");
			
			if(itemName == null && itemValue != null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"itemName\" attribute in \"RULE\" tag! ]");
			
			if(emoName != null && emoValue == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"emoValue\" attribute in \"RULE\" tag! ]");
			
			if(emoName == null && emoValue != null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"emoName\" attribute in \"RULE\" tag! ]");
			
			// "before" is allowed only on a top-level rule; a nested rule instead takes its
			// enclosing rule's name as its "before" value further down.
			if(before != null && !rulesStack.isEmpty())
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Cannot use the \"before\" attribute inside an inner \"RULE\" tag! ]");
			
			// Tengo solo gli attributi che non sono gestiti direttamente dal tag RULE
			List<Couple<String, String>> newAttributesRegExpList = new ArrayList<Couple<String, String>>();
			// Every attribute not handled by RULE itself, compared by qualified name, is kept as a
			// name/value pair for this rule.
			for(int i = 0; i < attributes.getLength(); i++) {
				String n = attributes.getQName(i);
				String v = attributes.getValue(i);
				if(!(
						n.equals("name")		||
						n.equals("before")		||
						n.equals("regexp")		||
						n.equals("category")	||
						n.equals("emoName")		||
						n.equals("emoValue")	||
						n.equals("priority")	||
						n.equals("itemName")	||
						n.equals("itemValue")
					))
				newAttributesRegExpList.add(new Couple<String, String>(n, v));
			}
			this.rulesAttributesLists.add(newAttributesRegExpList);
			
			// Il nome della regola non puo' essere un intero; se manca ne genero uno nuovo
			if(name == null)
				name	= findNewRuleName(this.rulesNameList);
			else try {
				// If the name parses as an int, the DatabaseException escapes because the catch
				// handles only NumberFormatException; a non-numeric name ends in the empty catch
				// and is kept.
				Integer.parseInt(name);
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: The \"name\" of a tag \"RULE\" cannot be a number! ]");
			} catch(NumberFormatException e) {
				// il nome non e' un numero
			}
			
			// The rule receives the constraints of all enclosing REQUIRED tags. rulesList,
			// rulesNameList, rulesCategoryList, rulesBeforeList and the three rule pair lists each
			// gain one entry per RULE.
			AnswerRule r = new AnswerRule(name, regexp, priority, this.currentConstraintsStack);
			this.rulesList.add(r);
			this.rulesNameList.add(name);

			boolean innerAnswers;
			// Without a "category" attribute, the rule's answers come from its own inner ANSWER
			// tags, stored in a new private category with a generated "i<digits>" name.
			if(category == null) {
				List<Answer> answersList = new ArrayList<Answer>();
				answersListsStack.push(answersList);
				category = findNewCategoryName(this.categoriesNameList);
				categoriesList.add(answersList);
				categoriesNameList.add(category);
				categoriesFile.add(fileName);
				categoriesPrivate.add(true);
				innerAnswers = true;
			} else {
				innerAnswers = false;
			}
			this.rulesCategoryList.add(category);
			
			// For example, a top-level rule without "before" records null, and a rule nested
			// inside rule "greet" records "greet".
			if(before != null)
				rulesBeforeList.add(before);
			else if(!rulesStack.isEmpty())
				rulesBeforeList.add(this.rulesStack.peek().name);
			else rulesBeforeList.add(null);
			
			this.rulesStack.push(r);
			innerAnswersStack.push(innerAnswers);
			
			// The rule's memory list is both stored for the caller and pushed, so MEMORY tags
			// inside the rule append to it.
			List<Couple<String, String>> newMemoryItemsList = new ArrayList<Couple<String, String>>();
			this.rulesMemoryItemsLists.add(newMemoryItemsList);
			this.memoryItemsListsStack.push(newMemoryItemsList);
			
			// Compact form: the single item from the attributes is stored, and false on the stack
			// blocks MEMORY child tags for this rule.
			if(itemName != null && itemValue != null) {
				newMemoryItemsList.add(new Couple<String, String>(itemName, itemValue));
				memoryTagEnabledStack.push(false); // compact syntax
			}
			else memoryTagEnabledStack.push(true);
				
			// Same pattern for emotion changes: the list is stored and pushed, and the compact
			// emoName/emoValue form blocks CHANGE child tags.
			List<Couple<String, String>> newEmotionChangesList = new ArrayList<Couple<String, String>>();
			this.rulesEmotionChangesLists.add(newEmotionChangesList);
			this.emotionChangesListsStack.push(newEmotionChangesList);
			
			if(emoName != null && emoValue != null) {
				newEmotionChangesList.add(new Couple<String, String>(emoName, emoValue));
				changeTagEnabledStack.push(false); // compact syntax
			}
			else changeTagEnabledStack.push(true);
		}
		else if("MEMORY".equalsIgnoreCase(localName)) {
			// MEMORY needs an open RULE or CHECK; peek on memoryTagEnabledStack reads the
			// innermost one's setting.
			if(rulesStack.isEmpty() && currentCheck == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: A \"MEMORY\" tag must be inside a \"RULE\" tag or \"CHECK\" tag! ]");
			
			if(!memoryTagEnabledStack.peek())
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: The compact syntax of \"RULE\" tag doesn't allowed \"MEMORY\" tag! ]");
			
			String item = attributes.getValue("item");
			String value = attributes.getValue("value");
			
			if(item == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"item\" attribute in \"MEMORY\" tag! ]");
			
			if(value == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"value\" attribute in \"MEMORY\" tag! ]");
			
			List<Couple<String, String>> memoryItemsList;
			// Inside a CHECK the item goes to the latest check's list; otherwise it goes to the
			// innermost rule's list.
			if(currentCheck != null)
				memoryItemsList = checksMemoryItemsLists.get(checksMemoryItemsLists.size() - 1);
			else memoryItemsList = memoryItemsListsStack.peek();
			memoryItemsList.add(new Couple<String, String>(item, value));
		}
		else if("CHANGE".equalsIgnoreCase(localName)) {
			// CHANGE follows the same rules as MEMORY, using the emotion-change lists and
			// changeTagEnabledStack.
			if(rulesStack.isEmpty() && currentCheck == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: A \"CHANGE\" tag must be inside a \"RULE\" tag or \"CHECK\" tag ]");
			
			if(!changeTagEnabledStack.peek())
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: The compact syntax of \"RULE\" tag doesn't allowed \"CHANGE\" tag! ]");
			
			String emo = attributes.getValue("emo");
			String value = attributes.getValue("value");
			
			if(emo == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"emo\" attribute in \"CHANGE\" tag! ]");
			
			if(value == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"value\" attribute in \"CHANGE\" tag! ]");
			
			List<Couple<String, String>> emotionChangesList;
			if(currentCheck != null)
				emotionChangesList = checksEmotionChangesLists.get(checksEmotionChangesLists.size() - 1);
			else emotionChangesList = emotionChangesListsStack.peek();
			emotionChangesList.add(new Couple<String, String>(emo, value));
		}
		else if("EMO".equalsIgnoreCase(localName)) {
			// An EMO tag defines an emotion; "name", "minValue" and "maxValue" are required, and
			// every number must parse as a float.
			String name = attributes.getValue("name");
			String minValue = attributes.getValue("minValue");
			String maxValue = attributes.getValue("maxValue");
			String initialValue = attributes.getValue("initialValue");
			String decay = attributes.getValue("decay");
			
			if(name == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"name\" attribute in \"EMO\" tag! ]");
			
			if(minValue == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"minValue\" attribute in \"EMO\" tag! ]");
			
			if(maxValue == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"maxValue\" attribute in \"EMO\" tag! ]");
			
			float fMinValue, fMaxValue, fInitialValue, fDecay;
			try {
				fMinValue = Float.parseFloat  (minValue);
				fMaxValue = Float.parseFloat  (maxValue);
				
				if(fMinValue > fMaxValue)
					throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: \"minValue\" cannot be grater that \"maxValue\" in \"EMO\" tag! ]");
				
				if(initialValue != null) {
					fInitialValue  = Float.parseFloat(initialValue);
					if(fInitialValue > fMaxValue || fInitialValue < fMinValue)
						throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Value for \"initialValue\" out of range! ]");
				} else {
					// The default start value is the in-range value closest to zero: range -3..5
					// gives 0, range -5..-1 gives -1, and range 2..8 gives 2.
					if(fMinValue <= 0.0F && fMaxValue >= 0.0F) // contiene
						fInitialValue = 0.0F;
					else if(fMaxValue <= 0.0F) // tutti minori
						fInitialValue = fMaxValue;
					else fInitialValue = fMinValue; // tutti maggiori
				}
				
				// A missing "decay" defaults to 0.5.
				if(decay != null)
					fDecay = Float.parseFloat  (decay);
				else fDecay = 0.5F;
			} catch(NumberFormatException nfe) {
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: invalid number for emotion \"" + name + "\" ]");
			}
			
			Emotion newEmotion = new Emotion(fMinValue, fMaxValue, fInitialValue, fDecay);
			
			// Emotion objects and names are appended at matching indexes.
			emotionsList.add(newEmotion);
			emotionsNameList.add(name);
		} else if("CHECK".equalsIgnoreCase(localName)) {
			// CHECK is accepted only at the top level, outside any RULE, CATEGORY or other CHECK.
			if(!rulesStack.isEmpty() || !answersListsStack.isEmpty() || currentCheck != null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Tag \"CHECK\" cannot be into tag \"RULE\", into tag \"CHECK\" or into tag \"CATEGORY\"! ]");
			
			String regExp = attributes.getValue("regexp");
			String emoName = attributes.getValue("emoName");
			String emoValue = attributes.getValue("emoValue");
			String itemName = attributes.getValue("itemName");
			String itemValue = attributes.getValue("itemValue");
			
			if(regExp == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"regexp\" attribute in \"CHECK\" tag! ]");
			
			if(itemName != null && itemValue == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"itemValue\" attribute in \"CHECK\" tag! ]");
			
			if(itemName == null && itemValue != null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"itemName\" attribute in \"CHECK\" tag! ]");
			
			if(emoName != null && emoValue == null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"emoValue\" attribute in \"CHECK\" tag! ]");
			
			if(emoName == null && emoValue != null)
				throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"emoName\" attribute in \"CHECK\" tag! ]");
			
			// Like rules, the check receives the stack of enclosing REQUIRED constraints.
			Check check = new Check(regExp, this.currentConstraintsStack);
			checksList.add(check);
			// Setting currentCheck redirects MEMORY and CHANGE tags to this check until its end
			// tag.
			currentCheck = check;
			
			List<Couple<String, String>> newMemoryItemsList = new ArrayList<Couple<String, String>>();
			this.checksMemoryItemsLists.add(newMemoryItemsList);
			
			// The compact-syntax handling matches RULE, but the check lists are not pushed on a
			// stack; the last entries of checksMemoryItemsLists and checksEmotionChangesLists are
			// used instead.
			if(itemName != null && itemValue != null) {
				newMemoryItemsList.add(new Couple<String, String>(itemName, itemValue));
				memoryTagEnabledStack.push(false); // compact syntax
			}
			else memoryTagEnabledStack.push(true);
				
			List<Couple<String, String>> newEmotionChangesList = new ArrayList<Couple<String, String>>();
			this.checksEmotionChangesLists.add(newEmotionChangesList);
			
			if(emoName != null && emoValue != null) {
				newEmotionChangesList.add(new Couple<String, String>(emoName, emoValue));
				changeTagEnabledStack.push(false); // compact syntax
			}
			else changeTagEnabledStack.push(true);
		}
	}


	
	/**
	 * Each end tag undoes what its start tag pushed, keeping all stacks balanced for the next
	 * sibling tag.
	 */
	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		if("CML".equalsIgnoreCase(localName)) {
			cml = false;
			return;
		} else if(!cml)
			return;
		
		if("CATEGORY".equalsIgnoreCase(localName))
			answersListsStack.pop();
		else if("REQUIRED".equalsIgnoreCase(localName))
			currentConstraintsStack.pop();
		else if("RULE".equalsIgnoreCase(localName)) {
			// A rule that owns a generated category must have received at least one ANSWER before
			// it closes; otherwise the rule had neither a category nor answers.
			if(innerAnswersStack.peek()) {
				// Verifico se la categoria creata per le risposte della regola contiene effettivamente delle risposte
				List<Answer> innerAnswersList = this.answersListsStack.peek();
				if(innerAnswersList.isEmpty())
					throw new DatabaseException("[ <DatabaseFactory.CMLListFactory>: Missing \"category\" attribute, or missing inner \"ANSWER\" tag in tag \"RULE\"! ]");
				
				answersListsStack.pop();
			}
			
			// A closed RULE pops one entry from each of the six stacks it pushed to in
			// startElement.
			innerAnswersStack.pop();
			rulesStack.pop();
			memoryItemsListsStack.pop();
			memoryTagEnabledStack.pop();
			emotionChangesListsStack.pop();
			changeTagEnabledStack.pop();
		} else if("CHECK".equalsIgnoreCase(localName)) {
			// A closed CHECK pops only the two flag stacks that it pushed to in startElement.
			currentCheck = null;
			memoryTagEnabledStack.pop();
			changeTagEnabledStack.pop();
		}
	}

	/**
	 * Normalizes "[[" to "{{" and "]]" to "|}}" before parsing, so "Hi [[a|b]]!" becomes "Hi
	 * {{a|b|}}!", which ends up as three answers "a", "b" and "" in a generated category, while
	 * "{{a|b}}" gives only "a" and "b".
	 */
	private static String findNestedInnerCategories(
			String string,
			List<List<Answer>> categoriesList,
			List<String> categoriesNameList,
			List<String> categoriesFile,
			List<Boolean> categoriesPrivate
	) throws DatabaseException {
		// "[[...]]" diventa "{{...|}}"
		string = string.replaceAll("\\[\\[", "\\{\\{");
		string = string.replaceAll("\\]\\]", "\\|\\}\\}");
		return findNestedInnerCategories(
				string, 0,
				categoriesList, categoriesNameList, categoriesFile, categoriesPrivate);
	}
	
	/**
	 * Copies text outside balanced "{{...}}" groups and replaces each outermost group with
	 * "%name%", where name comes from recursing into the group's content one level deeper. For
	 * example, "x {{y {{p|q}}}}" first turns "p|q" into category iA, then "y %iA%" into category
	 * iB, and returns "x %iB%".
	 */
	private static String findNestedInnerCategories(
			String string,
			int innerLevel,
			List<List<Answer>> categoriesList,
			List<String> categoriesNameList,
			List<String> categoriesFile,
			List<Boolean> categoriesPrivate
	) throws DatabaseException {
		int end = 0,
		depth = 0;
		StringBuilder b = new StringBuilder();
		Pattern p = Pattern.compile("\\{\\{|\\}\\}");
		Matcher m = p.matcher(string);
		
		while(m.find()) {
			switch(m.group().charAt(0)) {
			case '{':
				// Only the outermost "{{" copies the preceding text and marks where the group's
				// content starts; inner braces just raise depth.
				if(depth++ == 0) {
					b.append(string.substring(end, m.start()));
					end = m.end();
				}
				break;
			case '}':
				// A "}}" with no open group fails immediately; one that closes an outermost group
				// sends that group's content to the recursion.
				if(--depth < 0)
					throw new DatabaseException("< DatabaseFactory.CMLListFactory >: too many \"}}\"! ");
				else if(depth == 0) {
					String innerContent = string.substring(end, m.start());
					// Controllo la ricorsione fino in fondo
					String innerCategoryName = findNestedInnerCategories(
							innerContent, innerLevel + 1,
							categoriesList, categoriesNameList, categoriesFile, categoriesPrivate);
					b.append("%" + innerCategoryName + "%");
					
					end = m.end();
				}
				break;
			}
		}
		// Groups still open at the end of the string are an error.
		if(depth != 0) {
			throw new DatabaseException("< DatabaseFactory.CMLListFactory >: too many \"{{\"! ");
		}
		else {
			b.append(string.substring(end, string.length()));
			String innerCategory = b.toString();
			
			// Level 0 is the caller's own text, so it returns the rewritten string without
			// creating a category.
			if(innerLevel == 0) {
				return innerCategory;
			}
			
			List<Answer> answersList = new ArrayList<Answer>();
			
			// Creo le risposte separandole con "|"
			end = 0;
			p = Pattern.compile("\\|");
			m = p.matcher(innerCategory);
			// At deeper levels the text is split on every "|", and each piece, empty ones
			// included, becomes an Answer without constraints; for example, "a|b|" yields "a", "b"
			// and "".
			while(m.find()) {
				String answerText;
				answerText = innerCategory.substring(end, m.start());
				answersList.add(new Answer(answerText, null));
				end = m.end();
			}
			answersList.add(new Answer(innerCategory.substring(end, innerCategory.length()), null));
			
			// Generated categories are registered with an empty file name and are not private,
			// unlike the private categories generated for rules.
			String innerCategoryName = findNewCategoryName(categoriesNameList);
			categoriesList.add(answersList);
			categoriesNameList.add(innerCategoryName);
			categoriesFile.add(""); // nome file vuoto: categoria annidata
			categoriesPrivate.add(false);
			
			return innerCategoryName;
		}
	}
	
	

	/**
	 * Draws "i" plus a random non-negative int until the name is unused; such names can never
	 * equal a declared category, because those may not be numbers but these start with a letter.
	 */
	private static String findNewCategoryName(List<String> categoriesNameList) {
		String name;
		do {
			name = "i" + Rand.nextInt(Integer.MAX_VALUE);
		} while(categoriesNameList.contains(name));
		
		return name;
	}
	
	/**
	 * Generated rule names are plain digit strings, a form that declared rule names are forbidden
	 * to use; the loop also retries any name already taken.
	 */
	private static String findNewRuleName(List<String> rulesNameList) {
		String name;
		do {
			name = "" + Rand.nextInt(Integer.MAX_VALUE);
		} while(rulesNameList.contains(name));
		return name;
	}
}
