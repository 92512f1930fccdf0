package unnamed;

/**
 * Indicates why a team user membership is not valid.
 */
public enum TeamUserErrorCode {

  USER_NOT_FOUND,

  USER_UNRECOVERABLE,

  /**
   * User no longer a valid member of this team.
   */
  USER_NOT_IN_TEAM,

  /**
   * User account count has exceeded the team license limit.
   */
  TEAM_LICENSE_LIMIT,

  /**
   * Any reason not covered by the constants above.
   */
  OTHER

}
