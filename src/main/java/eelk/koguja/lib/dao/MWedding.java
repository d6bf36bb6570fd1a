/*
 * Data access for wedding records ("Trausätze"), built as a lazily created single manager plus
 * static helpers. Reads select from the views v_my_weddings, v_weddings_participants and
 * v_my_weddings_history through prepared statements, and each row is turned into a DomWedding,
 * DomParticipant or DomWeddingHistory. Writes go through stored database functions called with
 * JDBC escape syntax; each argument is bound by position, so the binding order must match the
 * function's parameter list exactly. Every method prepares its statement through Session, binds,
 * executes and closes its own statement and result set, so no JDBC state is shared between calls.
 * setParticipants reads the stored participant list first and then issues only the deletes,
 * inserts and updates needed to match the caller's list.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.model.DomWeddingHistory;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.WeddingExpression;
import eelk.koguja.lib.search.WeddingResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Managen eines Trausatzes. */
public class MWedding extends Model<DomWedding, WeddingExpression, WeddingResult> {
 /**
  * Holds the one manager, created on the first call to instance() and reused after that.
  */
 private static MWedding theInstance;

 /**
  * Private, so instance() is the only way to get a manager.
  */
 private MWedding() {

 }

 /** Liefert eine Instanz dieses Managers. */
 public static MWedding instance() {
  if (theInstance == null) {
   theInstance = new MWedding();
  }
  return theInstance;
 }

 /**
  * Selektiert die Zuordnung einer Person zu einer Traualtion.
  * 
  * @param event
  *          Das Datum der Traualtion
  * @param person
  *          Die Person, für die die Zuordnung gefunden werden soll
  */
 public static DomWedding getWeddingForPerson(Date event, DomPerson person) throws SQLException {
  // Returns null rather than throwing when no row matches.
  DomWedding result;
  // Geschlecht 0 ist der Bräutigam, sonst die Braut
  String prefix = person.getSex() == 0 ? "groom" : "bride";
  // %1$S inserts the same prefix at every place, upper-cased (for example GROOM_lastname). The
  // "_id IS NULL" condition restricts the match to weddings where that party is not yet linked to
  // a person record; the party is found by last name, first name and birth date.
  String sql = String.format("SELECT * FROM v_my_weddings WHERE event_date = ? AND %1$S_id IS NULL "
    + "AND %1$S_lastname = ? AND %1$S_firstname = ? AND %1$S_birthdate = ?", prefix);
  PreparedStatement ps = Session.prepareStatement(sql);
  ps.setDate(1, event);
  ps.setString(2, person.getLastName());
  ps.setString(3, person.getFirstName());
  ps.setDate(4, person.getBirthDate());
  ResultSet rs = ps.executeQuery();
  // Only the first matching row is used, and any further matches are ignored.
  result = (rs.next() ? new DomWedding(rs) : null);
  rs.close();
  ps.close();
  return result;
 }

 /**
  * Selektiert den letzten Trausatz einer Person, sowohl als Braut, als auch als Bräutigam
  * 
  * @param personId
  *          Person, für die der Trausatz gefunden werden soll.
  */
 public static DomWedding getWeddingForPerson(int personId) throws SQLException {
  DomWedding result;
  // The same id is bound to both placeholders, so the person matches as bride or groom. Sorting by
  // event date descending puts the latest wedding in the first row, which is the only row read.
  String sql = "SELECT * FROM v_my_weddings WHERE bride_id = ? OR groom_id = ?  ORDER BY event_date DESC";
  PreparedStatement ps = Session.prepareStatement(sql);
  ps.setInt(1, personId);
  ps.setInt(2, personId);
  ResultSet rs = ps.executeQuery();
  result = rs.next() ? new DomWedding(rs) : null;
  rs.close();
  ps.close();
  return result;
 }

 /**
  * Erzeugt einen Trausatz für die angegebene Person und liefert die neu vergebene ID zurück. Die ID wird in
  * wedding.id gespeichert. Beim Fehler wirft die Funktion eine Exception.
  * 
  * @param wedding
  *          Die Erzeugungsanfrage.
  */
 public static int createForPerson(DomWedding wedding) throws SQLException {
  // The leading "?=" is the function's return value, so the value is output parameter 1 and the
  // inputs start at index 2.
  String sql = "{?=call create_person_wedding(?, ?, ?, ?, ?, "
    + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";

  CallableStatement cs = Session.prepareCall(sql);
  // The counters start at the index before their first use and are pre-incremented, so the return
  // value lands at 1 and the first input at 2.
  int in = 1, out = 0;

  out++;
  cs.registerOutParameter(out, Types.INTEGER);
  in++;
  // The first input is the current session's congregation, not a field of the wedding.
  cs.setInt(in, Session.current().getCongregation().getId());
  in++;
  // setObject with Types.INTEGER lets a null Integer reach the database as SQL NULL, where setInt
  // would need a primitive.
  cs.setObject(in, wedding.getCongregationId(), Types.INTEGER);
  in++;
  cs.setString(in, wedding.getCongregationName());
  in++;
  cs.setObject(in, wedding.getState(), Types.INTEGER);
  in++;
  cs.setDate(in, wedding.getEventDate());
  in++;
  cs.setObject(in, wedding.getBrideId(), Types.INTEGER);
  in++;
  cs.setString(in, wedding.getBrideFirstName());
  in++;
  cs.setString(in, wedding.getBrideLastName());
  in++;
  cs.setDate(in, wedding.getBrideBirthdate());
  in++;
  cs.setString(in, wedding.getBrideCode());
  in++;
  cs.setObject(in, wedding.getGroomId(), Types.INTEGER);
  in++;
  cs.setString(in, wedding.getGroomFirstName());
  in++;
  cs.setString(in, wedding.getGroomLastName());
  in++;
  cs.setDate(in, wedding.getGroomBirthdate());
  in++;
  cs.setString(in, wedding.getGroomCode());
  in++;
  // The two flags are bound as nullable BOOLEANs, so an unknown state stays NULL instead of
  // becoming false.
  cs.setObject(in, wedding.getMarriageIsRegistered(), Types.BOOLEAN);
  in++;
  cs.setObject(in, wedding.getMarriageConvetionVerified(), Types.BOOLEAN);

  cs.execute();
  // getInt yields 0 when the function returned SQL NULL. The null check below keeps such a 0 out
  // of wedding.id, but the method still returns 0 to the caller.
  int result = cs.getInt(1);
  if (cs.getObject(1) != null) {
   wedding.setId(result);
  }
  cs.close();
  return result;
 }

 /**
  * Ändert den Trausatz für die angegebene Person. Auf Trausatz wird über wedding.id zugegriffen.
  * 
  * @param wedding
  *          Der zu ändernde Trausatz.
  */
 public static void modifyForPerson(DomWedding wedding) throws SQLException {
  // No return value is registered, so the parameters are numbered from 1. The wedding id comes
  // first, then the same wedding fields in the same order as in createForPerson.
  String sql = "{call modify_person_wedding(?, ?, ?, ?, ?, "
    + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";

  CallableStatement cs = Session.prepareCall(sql);

  cs.setInt(1, wedding.getId());

  cs.setObject(2, wedding.getCongregationId(), Types.INTEGER);
  cs.setString(3, wedding.getCongregationName());
  cs.setObject(4, wedding.getState(), Types.INTEGER);
  cs.setDate(5, wedding.getEventDate());
  cs.setObject(6, wedding.getBrideId(), Types.INTEGER);
  cs.setString(7, wedding.getBrideFirstName());
  cs.setString(8, wedding.getBrideLastName());
  cs.setDate(9, wedding.getBrideBirthdate());
  cs.setString(10, wedding.getBrideCode());
  cs.setObject(11, wedding.getGroomId(), Types.INTEGER);
  cs.setString(12, wedding.getGroomFirstName());
  cs.setString(13, wedding.getGroomLastName());
  cs.setDate(14, wedding.getGroomBirthdate());
  cs.setString(15, wedding.getGroomCode());
  cs.setObject(16, wedding.getMarriageIsRegistered(), Types.BOOLEAN);
  cs.setObject(17, wedding.getMarriageConvetionVerified(), Types.BOOLEAN);

  cs.execute();
  cs.close();
 }

 /**
  * Stellt fest, ob ein Trausatz vom Server aktualisiert wurde, d.h. ob die Instanz im Clienten 'alt' ist.
  * 
  * @param wedding
  *          Der zu prüfende TrauSatz.
  */
 public static boolean isDirty(DomWedding wedding) throws SQLException {
  // A missing wedding, or one already removed from the database, counts as not outdated.
  if (wedding == null)
   return false;
  DomWedding persisted = null;
  try {
   persisted = instance().get(wedding.getId());
  } catch (ObjectNotFound e) {
   return false;
  }
  // Outdated means the stored modified_on is strictly later. For example, a client copy from 10:00
  // against a stored row from 10:05 gives true, while equal timestamps give false.
  return wedding.getModified_on().before(persisted.getModified_on());
 }

 /**
  * Bildet die nächste Dokumentennummer des Trausatzes.
  * 
  * @param congregation
  *          ID der Zelle, die das Dokument erzeugt. Kann null sein.
  */
 public static String getNextDocNr(Integer congregation) throws SQLException {
  // The function's single input is the congregation, and its VARCHAR return value is read back
  // from index 1.
  String sql = "{?=call get_next_wedding_doc_nr(?)}";

  CallableStatement cs = Session.prepareCall(sql);
  int in = 1, out = 0;

  out++;
  cs.registerOutParameter(out, Types.VARCHAR);
  in++;
  // setObject lets a null congregation pass through as SQL NULL, as the Javadoc allows.
  cs.setObject(in, congregation, Types.INTEGER);

  cs.execute();
  String result = cs.getString(1);
  cs.close();
  return result;
 }

 @Override
 public int create(DomWedding src) throws SQLException {
  // The document number is computed by calling get_next_wedding_doc_nr inside the same statement.
  // Its argument is the placeholder at index 3, which is why the congregation id is bound twice
  // below.
  String sql = "{?=call create_wedding(?, (select get_next_wedding_doc_nr(?)), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";

  CallableStatement cs = Session.prepareCall(sql);
  int in = 1, out = 0;
  out++;
  cs.registerOutParameter(out, Types.INTEGER);
  in++;
  cs.setInt(in, Session.current().getCongregation().getId());
  // Index 3 (the document-number argument) and index 4 (the wedding's congregation) both receive
  // the congregation id. They are NULL together when it is absent, so both branches must advance
  // the counter by two.
  if (src.getCongregationId() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getCongregationId());
   in++;
   cs.setInt(in, src.getCongregationId());
  }
  in++;
  cs.setString(in, src.getCongregationName());
  in++;
  cs.setDate(in, src.getApplicationDate());
  // Each nullable Integer or Boolean gets an explicit setNull, because setInt and setBoolean take
  // primitives and unboxing a null would throw. Both branches advance the counter by exactly one,
  // so the positions stay fixed.
  if (src.getState() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getState());
  }
  in++;
  cs.setDate(in, src.getEventDate());
  in++;
  // The fuzzy date is bound right after the event date; it appears to correspond to the history
  // column event_date_fuzzy_end.
  cs.setDate(in, src.getEventFuzzyDate());
  in++;
  cs.setTime(in, src.getEventStart());
  in++;
  cs.setTime(in, src.getEventEnd());
  in++;
  cs.setString(in, src.getScripturalPassage());
  in++;
  cs.setString(in, src.getLegitimation());
  if (src.getOffciantId() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getOffciantId());
  }
  if (src.getLocationId() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getLocationId());
  }
  in++;
  cs.setString(in, src.getComment());
  if (src.getBrideId() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getBrideId());
  }
  if (src.getBrideMaritalStatus() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getBrideMaritalStatus());
  }
  if (src.getGroomId() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getGroomId());
  }
  if (src.getGroomMaritalStatus() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getGroomMaritalStatus());
  }
  if (src.getNewCongregationId() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getNewCongregationId());
  }
  if (src.getMarriageIsRegistered() == null) {
   in++;
   cs.setNull(in, Types.BOOLEAN);
  } else {
   in++;
   cs.setBoolean(in, src.getMarriageIsRegistered());
  }
  in++;
  cs.setDate(in, src.getMarriageRegDate());
  in++;
  cs.setString(in, src.getMarriageRegPlace());
  in++;
  cs.setString(in, src.getMarriageCertNo());
  if (src.getMarriageConvetionVerified() == null) {
   in++;
   cs.setNull(in, Types.BOOLEAN);
  } else {
   in++;
   cs.setBoolean(in, src.getMarriageConvetionVerified());
  }
  in++;
  // Book and page are the last inputs. Adding a field means inserting its binding at the matching
  // position and adding a placeholder to the call string.
  cs.setString(in, src.getBook());
  in++;
  cs.setString(in, src.getPage());

  cs.execute();
  // As in createForPerson, src.id is set only when the function returned a non-null id.
  int result = cs.getInt(1);
  if (cs.getObject(1) != null) {
   src.setId(result);
  }
  cs.close();
  return result;
 }

 @Override
 public void modify(DomWedding src) throws SQLException {
  // The argument order matches create, except that the wedding id comes first, the congregation id
  // is bound only once, and modifiedComment is appended as the final input.
  String sql = "{?=call modify_wedding(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";

  CallableStatement cs = Session.prepareCall(sql);
  int in = 1, out = 0;
  out++;
  cs.registerOutParameter(out, Types.INTEGER);
  in++;
  // src.getId() is bound with setInt, so the wedding must already have an id.
  cs.setInt(in, src.getId());
  in++;
  cs.setInt(in, Session.current().getCongregation().getId());
  if (src.getCongregationId() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getCongregationId());
  }
  in++;
  cs.setString(in, src.getCongregationName());
  in++;
  cs.setDate(in, src.getApplicationDate());
  if (src.getState() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getState());
  }
  in++;
  cs.setDate(in, src.getEventDate());
  in++;
  cs.setDate(in, src.getEventFuzzyDate());
  in++;
  cs.setTime(in, src.getEventStart());
  in++;
  cs.setTime(in, src.getEventEnd());
  in++;
  cs.setString(in, src.getScripturalPassage());
  in++;
  cs.setString(in, src.getLegitimation());
  if (src.getOffciantId() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getOffciantId());
  }
  if (src.getLocationId() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getLocationId());
  }
  in++;
  cs.setString(in, src.getComment());
  if (src.getBrideId() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getBrideId());
  }
  if (src.getBrideMaritalStatus() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getBrideMaritalStatus());
  }
  if (src.getGroomId() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getGroomId());
  }
  if (src.getGroomMaritalStatus() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getGroomMaritalStatus());
  }
  if (src.getNewCongregationId() == null) {
   in++;
   cs.setNull(in, Types.INTEGER);
  } else {
   in++;
   cs.setInt(in, src.getNewCongregationId());
  }
  if (src.getMarriageIsRegistered() == null) {
   in++;
   cs.setNull(in, Types.BOOLEAN);
  } else {
   in++;
   cs.setBoolean(in, src.getMarriageIsRegistered());
  }
  in++;
  cs.setDate(in, src.getMarriageRegDate());
  in++;
  cs.setString(in, src.getMarriageRegPlace());
  in++;
  cs.setString(in, src.getMarriageCertNo());
  if (src.getMarriageConvetionVerified() == null) {
   in++;
   cs.setNull(in, Types.BOOLEAN);
  } else {
   in++;
   cs.setBoolean(in, src.getMarriageConvetionVerified());
  }
  in++;
  cs.setString(in, src.getBook());
  in++;
  cs.setString(in, src.getPage());
  in++;
  // The modification comment goes only to this call; it is among the columns read back in
  // getWeddingHistory.
  cs.setString(in, src.getModifiedComment());

  cs.execute();
  cs.close();
 }

 @Override
 public DomWedding get(int objectID) throws SQLException, ObjectNotFound {
  DomWedding result = null;
  // The view is queried by id, and at most the first row is read.
  String sql = "SELECT * FROM v_my_weddings WHERE id = ?";
  PreparedStatement ps = Session.prepareStatement(sql);
  ps.setInt(1, objectID);
  ResultSet rs = ps.executeQuery();
  if (rs.next()) {
   result = new DomWedding(rs);
  }
  rs.close();
  ps.close();
  // Unlike getWeddingForPerson, a missing row is reported as ObjectNotFound carrying the requested
  // id, not as null.
  if (result == null) {
   throw new ObjectNotFound(objectID);
  }
  return result;
 }

 @Override
 public void delete(int objectID) throws SQLException, ObjectNotFound {
  String sql = "{call delete_wedding(?, ?)}";
  CallableStatement cs = Session.prepareCall(sql);
  cs.setInt(1, objectID);
  // The session's congregation is passed along with the wedding id, so the procedure receives who
  // is deleting.
  cs.setInt(2, Session.congregation().getId());
  cs.execute();
  cs.close();
 }

 @Override
 public List<WeddingResult> search(WeddingExpression expr) throws SQLException {
  // The selected columns come from WeddingResult.getFields(), and the same class parses the rows.
  // The twenty placeholders are the search function's arguments in positional order.
  String sql = "SELECT " + WeddingResult.getFields() + "   FROM f_search_wedding(?, ?, ?, ?, ?, "
    + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  PreparedStatement ps = Session.prepareStatement(sql);
  // The document number bounds pass through Util.c before binding.
  ps.setString(1, Util.c(expr.documentNumberFrom.getValue()));
  ps.setString(2, Util.c(expr.documentNumberTo.getValue()));
  // Optional Integer criteria use setObject, so an empty criterion is sent as SQL NULL.
  ps.setObject(3, expr.congregation.getValue(), Types.INTEGER);
  ps.setObject(4, expr.state.getValue(), Types.INTEGER);
  ps.setObject(5, expr.stateExcept.getValue(), Types.INTEGER);
  ps.setDate(6, expr.eventDateStart.getValue());
  ps.setDate(7, expr.eventDateEnd.getValue());
  ps.setDate(8, expr.appDateStart.getValue());
  ps.setDate(9, expr.appDateEnd.getValue());
  ps.setTime(10, expr.eventTimeStart.getValue());
  ps.setTime(11, expr.eventTimeEnd.getValue());
  ps.setObject(12, expr.place.getValue(), Types.INTEGER);
  // Name criteria are passed through Util.metaToDb before binding; the participant names at 19 and
  // 20 first go through Util.c as well.
  ps.setString(13, Util.metaToDb(expr.brideLastName.getValue()));
  ps.setString(14, Util.metaToDb(expr.brideFirstName.getValue()));
  ps.setDate(15, expr.brideBirthDate.getValue());
  ps.setString(16, Util.metaToDb(expr.groomLastName.getValue()));
  ps.setString(17, Util.metaToDb(expr.groomFirstName.getValue()));
  ps.setDate(18, expr.groomBirthDate.getValue());
  ps.setString(19, Util.metaToDb(Util.c(expr.participantFirstName.getValue())));
  ps.setString(20, Util.metaToDb(Util.c(expr.participantLastName.getValue())));

  ResultSet rs = ps.executeQuery();
  List<WeddingResult> list = WeddingResult.fromResultSet(rs);
  rs.close();
  ps.close();
  return list;
 }

 /**
  * Bildet die Liste der Teilnehmer eines Trausatzes.
  * 
  * @param weddingId
  *          ID des Trausatzes
  */
 public List<DomParticipant> getParticipants(Integer weddingId) throws SQLException {
  // Returns every participant row of the wedding, in whatever order the view yields them.
  String sql = "SELECT * FROM v_weddings_participants WHERE wedding_id = ?";
  PreparedStatement ps = Session.prepareStatement(sql);
  // setInt unboxes weddingId, so a null id throws NullPointerException before any query is run.
  ps.setInt(1, weddingId);
  ResultSet rs = ps.executeQuery();
  // The string set names the columns that MParticipant.fromResultSet receives for building each
  // participant.
  List<DomParticipant> result = MParticipant.fromResultSet(rs, Util.createStringSet("id", "wedding_id", "person_id",
    "role_id", "person_firstname", "person_lastname", "person_deathdate"));
  rs.close();
  ps.close();
  return result;
 }

 /**
  * Setzt die Liste der Teilnehmer eines Trausatzes. Es werden die Unterschiede zur gespeicherten Liste erkannt und
  * die DB entsprechend gefüttert.
  * 
  * @param weddingId
  *          ID des Trausatzes
  * @param lstParts
  *          ist die Laufzeitliste der Teilnehmer.
  */
 public void setParticipants(Integer weddingId, List<DomParticipant> lstParts) throws SQLException {
  // The stored list is the baseline for the comparison. The SQL strings are handed to
  // MParticipant, which runs them for each change.
  List<DomParticipant> lst = getParticipants(weddingId);
  String insSql = "{?=call create_wedding_participant(?, ?, ?, ?)}";
  String modSql = "{call modify_wedding_participant(?, ?, ?, ?, ?)}";
  String delSql = "{call delete_wedding_participant(?, ?)}";

  // Deletes come first: any stored participant that is not in the new list, according to equals,
  // is removed.
  for (DomParticipant initPart : lst) {
   if (!lstParts.contains(initPart))
    MParticipant.instance().deleteParticipant(initPart, delSql, weddingId);
  }
  // Every entry of the new list is then either created, because equals matches no stored entry, or
  // compared against the stored list for changes.
  for (DomParticipant part : lstParts) {
   if (!lst.contains(part)) {
    // Ist ein neuer Datensatz.
    MParticipant.instance().createParticipant(weddingId, part, insSql);
   } else {
    // Es kann eine Änderung des Teilnehmers geben
    for (DomParticipant initPart : lst) {
     // The stored list is scanned in order. hasEqualFields is checked before equals, so an entry
     // whose fields are all unchanged stops the scan and is not written.
     if (initPart.hasEqualFields(part))
      break;
     // An entry that equals a stored one but reached this point differs in its fields, so it is
     // written with modifyParticipant. Example: a stored participant with role 1 and a new entry
     // that equals it but has role 2 fails hasEqualFields, matches equals, and is modified once.
     if (initPart.equals(part)) {
      MParticipant.instance().modifyParticipant(weddingId, part, modSql);
      break;
     }
    }
   }
  } // for (DomParticipant part: lstParts)
 } // setParticipants

 /**
  * Selektiert die Daten der Trau-History.
  * 
  * @param weddingId
  *          ID des Trausatzes
  */
 public List<DomWeddingHistory> getWeddingHistory(int weddingId) throws SQLException {
  // No ORDER BY is given, so history rows come back in the database's order.
  String sql = " SELECT * FROM v_my_weddings_history WHERE wedding_id = ? ";
  PreparedStatement ps = Session.prepareStatement(sql);
  // setObject with Types.INTEGER binds the id; the int is boxed first.
  ps.setObject(1, weddingId, Types.INTEGER);
  List<DomWeddingHistory> result = new ArrayList<DomWeddingHistory>();
  ResultSet rs = ps.executeQuery();
  // The column names handed to each DomWeddingHistory, covering the wedding fields plus the
  // modification data (modified_comment, modified_on, modified_by, deleted).
  Set<String> cols = Util.createStringSet("id", "wedding_id", "congregation_id", "congregation_name",
    "application_date", "state", "event_date", "event_date_fuzzy_end", "event_start", "event_end", "donation_id",
    "scriptural_passage", "legitimation", "officiant_id", "location_id", "comment", "person_id",
    "bride_id", "bride_firstname", "bride_lastname", "bride_birthdate", "bride_code", "bride_marital_status",
    "groom_id", "groom_firstname", "groom_lastname", "groom_birthdate", "groom_code", "groom_marital_status",
    "new_congregation_id", "marriage_is_registered", "marriage_reg_date", "marriage_reg_place", "marriage_cert_no",
    "marriage_convention_verified", "modified_comment", "modified_on", "modified_by", "deleted");
  // Each history row becomes one entry, so a wedding with no history gives an empty list, never
  // null.
  while (rs.next()) {
   result.add(new DomWeddingHistory(rs, cols));
  }
  rs.close();
  ps.close();
  return result;
 }
}
