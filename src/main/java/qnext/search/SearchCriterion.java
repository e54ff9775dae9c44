package qnext.search;

/**
 * One condition of a user search: the value, which field it applies to (1 uid, 2 user name, ...
 * as the server layer maps them), the match type (1 exact) and the operator joining it to the
 * previous condition (2 OR, otherwise AND).
 */
public class SearchCriterion {

	private final String value;
	private final int criterionType;
	private final int matchType;
	private final int operator;

	public SearchCriterion(String value, int criterionType, int matchType, int operator) {
		this.value = value;
		this.criterionType = criterionType;
		this.matchType = matchType;
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public int getCriterionType() {
		return criterionType;
	}

	public int getMatchType() {
		return matchType;
	}

	public int getOperator() {
		return operator;
	}

	public String toString() {
		return "SearchCriterion{" + criterionType + "=" + value + ", match=" + matchType + ", op=" + operator + "}";
	}
}
