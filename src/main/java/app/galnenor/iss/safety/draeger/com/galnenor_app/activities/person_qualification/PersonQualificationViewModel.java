/*
 * Backs a screen that creates or edits one person's qualification record. init reads the person
 * and an optional qualification from the launching Intent. With no qualification it starts a blank
 * one in create mode, and it snapshots the starting state as the origin copy. The
 * calculateValidUntil methods turn a MenuOption's interval fields into an expiry date string,
 * consulting the person's age or the DAO where the interval type needs it. save first resets the
 * inTermine flag on matching records, then inserts or updates through PersonQualificationDAO. init
 * must run before any other method, since they all dereference person or qualification.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.person_qualification;

import android.arch.lifecycle.ViewModel;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonQualificationDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuOption;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonQualification;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;

import java.util.Date;
import java.util.List;

public class PersonQualificationViewModel extends ViewModel {
	private final GalnenorApp app;
	private final PersonQualificationDAO personQualificationDAO;

	private Person person;
	private PersonQualification qualification;
	private PersonQualification originQualification;
	private boolean createMode;

	public PersonQualificationViewModel(GalnenorApp app) {
		super();
		this.app = app;
		personQualificationDAO = new PersonQualificationDAO(app);
	}

	public void init(Intent intent) {
		person = (Person) IntentCompatEx.getSerializableExtra(intent, "person", Person.class);
		initQualification(intent);
	}

	private void initQualification(Intent intent) {
		qualification = (PersonQualification) IntentCompatEx.getSerializableExtra(intent, "qualification", PersonQualification.class);
		if (qualification == null) {
			qualification = new PersonQualification();
			createMode = true;
		}
		// The snapshot is taken after a blank record is created, so in create mode the origin and
		// the working copy start out equal; callers reach it through getOriginQualification.
		originQualification = qualification.copy();
	}

	/**
	 * The age rule applies only when Intervallalter is non-zero and the person has reached it.
	 * Example: with Intervallalter 50 and age 52, Intervall2 is added; with Intervallalter 0,
	 * Intervall is always used.
	 */
	public String calculateValidUntilForIntervalTyp1(MenuOption menuOption, Date date) {
		if ((getPersonAge() >= menuOption.getIntervallalter().intValue()) && (menuOption.getIntervallalter().intValue() != 0)) {
			return DateUtils.increaseDate(date, 0, menuOption.getIntervall2().intValue(), 0);
		} else {
			return DateUtils.increaseDate(date, 0, menuOption.getIntervall().intValue(), 0);
		}
	}

	/**
	 * Uses Intervall2 when the DAO counts zero records for this person against the DB-formatted
	 * date, and Intervall otherwise.
	 */
	public String calculateValidUntilForIntervalTyp2(MenuOption menuOption, Date date) {
		String dbDate = DateConverter.getDbFormattedDate(date);
		if (personQualificationDAO.getCountByPersonWithFinishedLowerDate(person.getLfdNr(), dbDate) == 0) {
			return DateUtils.increaseDate(date, 0, menuOption.getIntervall2().intValue(), 0);
		} else {
			return DateUtils.increaseDate(date, 0, menuOption.getIntervall().intValue(), 0);
		}
	}

	/**
	 * Anchors to the last day of the given date's year and adds Intervall2 in increaseDate's third
	 * field rather than its second; Intervall is ignored.
	 */
	public String calculateValidUntilForIntervalTyp3(MenuOption menuOption, Date date) {
		Date lastDayOfYear = DateUtils.getLastDayOfYearFromDate(date);
		return DateUtils.increaseDate(lastDayOfYear, 0, 0, menuOption.getIntervall2().intValue());
	}

	public String calculateValidUntilForAnotherIntervalTyp(MenuOption menuOption, Date date) {
		// When Intervall is zero or negative no expiry is produced, and the method returns null,
		// so callers must handle null.
		if (menuOption.getIntervall().intValue() > 0) {
			return DateUtils.increaseDate(date, 0, menuOption.getIntervall().intValue(), 0);
		}
		return null;
	}

	public int getPersonAge() {
		// The birth date is stored as a DB-format string and must be converted before an age can
		// be computed.
		Date birthdayDate = DateConverter.extractDateFromDbDate(person.getGeburt());
		return DateUtils.getAgeFromBirthDate(birthdayDate);
	}

	/**
	 * The inTermine reset runs before the insert or update, and the method returns true on every
	 * path.
	 */
	public boolean save() {
		updateInTermineForOtherQualifications();
		if (createMode) {
			insertQualification();
		} else {
			personQualificationDAO.update(qualification);
		}
		return true;
	}

	private void updateInTermineForOtherQualifications() {
		// Only a qualification flagged inTermine 1 triggers the reset. Every stored record for the
		// same person and Untersuch value is then set to 0, and the record being saved keeps its
		// own flag.
		if (qualification.getInTermine().intValue() == 1) {
			List<PersonQualification> sameQualifications = personQualificationDAO.findByPersonAndTitle(person.getLfdNr(), qualification.getUntersuch());
			for (PersonQualification sameQualification : sameQualifications) {
				sameQualification.setInTermine(0);
				// These side updates use the non-logging DAO call, while the main record goes
				// through update or insert.
				personQualificationDAO.updateWithoutLogging(sameQualification);
			}
		}
	}

	private void insertQualification() {
		// The new id is the current maximum LfdNr of PV_UNTSU plus one; for example, a maximum of
		// 41 gives id 42.
		int nextQuanLfdNr = app.getColumnValueGenerator().getMaxLfdNr("PV_UNTSU");
		nextQuanLfdNr += 1;
		qualification.setId(nextQuanLfdNr);
		qualification.setPersonId(person.getLfdNr());
		qualification.setLocal(1);
		personQualificationDAO.insert(qualification);
	}

	public boolean canDisplayAttachment() {
		// Returns false only when a file description exists but no file data is loaded; with no
		// description at all it returns true.
		return (qualification.getFileDesc() == null) || (qualification.getFileData() != null);
	}

	public int getCountOfNewerQualifications(String untersuch, String validUntil) {
		// The current qualification's id is passed along with the person and the given Untersuch
		// and validUntil values.
		int newerQualifications = personQualificationDAO.getCountOfNewerQualifications(person.getLfdNr(), qualification.getId(),
				untersuch, validUntil);
		return newerQualifications;
	}

	public PersonQualification getOriginQualification() {
		return originQualification;
	}

	public PersonQualification getQualification() {
		return qualification;
	}

	public Person getPerson() {
		return person;
	}

	public boolean isCreateMode() {
		return createMode;
	}
}
