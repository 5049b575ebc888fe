/*
 * Static Hibernate helpers. Each one opens a session from DBSession, does one operation inside a
 * transaction and closes the session in finally. save, create, update and delete roll back, log
 * and rethrow on failure. The lookup methods log failures and return null instead, and they commit
 * in finally unless the transaction was rolled back. Single-object lookups return only the first
 * match.
 */
package poseidon.db;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Expression;

public class DBAccess {

	protected static Logger logger = Logger.getLogger(DBAccess.class);

	/**
	 * saveOrUpdate inserts or updates depending on the object's persistent state, and the same
	 * object reference is returned.
	 */
	public static Object save(Object object) {

		Session session = null;
		Transaction tx = null;
		try {
			session = DBSession.getSession();
			tx = session.beginTransaction();
			session.saveOrUpdate(object);
			session.flush();
			tx.commit();
			logger.debug("succ");

		} catch (Exception e) {
			tx.rollback();
			logger.error("Argh ! Error occurred while creating object " + object + ": " + e);
			throw e;
		} finally {
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
					logger.error("Ouch ! Error occurred while closing session: " + e);
				}
			}
		}

		return object;

	}

	/**
	 * Uses session.save, which persists the object as new, unlike the saveOrUpdate used by save.
	 */
	public static Object create(Object object) {

		Session session = null;
		Transaction tx = null;
		try {
			session = DBSession.getSession();
			tx = session.beginTransaction();
			session.save(object);
			session.flush();
			tx.commit();
			logger.debug("succ");

		} catch (Exception e) {
			tx.rollback();
			logger.error("Argh ! Error occurred while creating object " + object + ": " + e);
			throw e;
		} finally {
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
					logger.error("Ouch ! Error occurred while closing session: " + e);
				}
			}
		}

		return object;

	}

	/**
	 * session.update attaches the given object to this session and writes its state at flush.
	 */
	public static void update(Object object) {

		Session session = null;
		Transaction tx = null;
		try {
			session = DBSession.getSession();
			tx = session.beginTransaction();
			session.update(object);
			session.flush();
			tx.commit();
			logger.debug("succ");

		} catch (Exception e) {
			tx.rollback();
			logger.error("Argh ! Error occurred while update object " + object + ": " + e);
			throw e;
		} finally {
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
					logger.error("Ouch ! Error occurred while closing session: " + e);
				}
			}
		}

	}

	public static void delete(Object object) {

		Session session = null;
		Transaction tx = null;
		try {
			session = DBSession.getSession();
			tx = session.beginTransaction();
			session.delete(object);
			session.flush();
			tx.commit();
			logger.debug("succ");

		} catch (Exception e) {
			tx.rollback();
			logger.error("Argh ! Error occurred while delete object " + object + ": " + e);
			throw e;
		} finally {
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
					logger.error("Ouch ! Error occurred while closing session: " + e);
				}
			}
		}

	}

	/**
	 * Finds objects of the mapped class whose property parameterName equals parameterValue through
	 * a Criteria query. Returns the first one, or null when none match, an argument is null or the
	 * query fails.
	 */
	public static Object GetObjByValue(Class classes, String parameterName, String parameterValue) {
		Session session = null;
		Transaction tx = null;

		if (classes == null || parameterName == null)
			return null;

		try {
			session = DBSession.getSession();
			tx = session.beginTransaction();
			Criteria crit = session.createCriteria(classes);
			crit.add(Expression.eq(parameterName, parameterValue));
			List list = crit.list();
			if (list.listIterator().hasNext()) {
				return list.listIterator().next();
			}

		} catch (Exception e) {
			tx.rollback();
			logger.error(e);
		} finally {
			// This finally runs even after the return inside try, so the read transaction is
			// committed there unless it was rolled back.
			if (!tx.wasRolledBack())
				tx.commit();
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
					logger.error("Ouch ! Error occurred while closing session: " + e);
				}
			}
		}
		return null;
	}

	/**
	 * Performs the same lookup as GetObjByValue through HQL without an explicit transaction. The
	 * class and property names are joined into the query text, and the value is bound as a string.
	 */
	public static Object GetObjByValueNew(Class classes, String parameterName, String parameterValue) {
		Session session = null;

		if (classes == null || parameterName == null)
			return null;

		try {
			session = DBSession.getSession();

			String hql = "select cs from " + classes.getName() + " cs where cs." + parameterName + " = :value";
			Query q = session.createQuery(hql);
			q.setString("value", parameterValue);
			List list = q.list();
			if (list.listIterator().hasNext()) {
				return list.listIterator().next();
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
					logger.error("Ouch ! Error occurred while closing session: " + e);
				}
			}
		}
		return null;
	}

	
	/**
	 * Returns the first object of the named entity whose property equals that property's maximum,
	 * for example the row with the highest id. classname is used as the HQL entity name, an empty
	 * table gives null, and among ties the first listed wins.
	 */
	public static Object GetMaxIDObj(String classname, String parametername) { 
		Session session = null;
		Transaction tx = null;

		if (classname == null || parametername == null)
			return null;

		try {
			session = DBSession.getSession();
			tx = session.beginTransaction();

			String hql = "select cs from " + classname + " cs where cs." + parametername + " = (select max(cs."+ parametername +") " +
					"from " +  classname +" cs)";
			Query q = session.createQuery(hql);
			List list = q.list();
			if (list.listIterator().hasNext()) {
				return list.listIterator().next();
			}
			
		} catch (Exception e) {
			tx.rollback();
			logger.error(e);
		} finally {
			if (!tx.wasRolledBack())
				tx.commit();
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
					logger.error("Ouch ! Error occurred while closing session: " + e);
				}
			}
		}
		return null;
	}
	
	/**
	 * Runs the given HQL and returns its whole result list. The session closes in finally before
	 * the caller reads the list, so lazy associations in the results can no longer be loaded.
	 */
	public static List GetObjListByHql(String hql) {
		
		Session session = null;
		Transaction tx = null;
		try {
			session = DBSession.getSession();
			tx = session.beginTransaction();
			
			Query q = session.createQuery(hql);
			return q.list();
			
		} catch (Exception e) {
			tx.rollback();
			logger.error(e);
		} finally {
			if (!tx.wasRolledBack())
				tx.commit();
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
					logger.error("Ouch ! Error occurred while closing session: " + e);
				}
			}
		}
		return null;
	}
	
	/**
	 * The int chooses the cast applied to id: 1 Integer, 2 Byte, 3 String, 4 Long, 5 Short, 6
	 * Date. Any other value leaves obj null. A cast that does not match id's real type throws
	 * ClassCastException, which is logged and gives null.
	 */
	public static Object GetObjByID(Class classes, Object id, int isInt1Byte2String3Long4Short5Date6) {
		Session session = null;
		Transaction tx = null;
		Object obj = null;

		if (classes == null || id == null)
			return null;
		try {
			session = DBSession.getSession();
			tx = session.beginTransaction();
			switch (isInt1Byte2String3Long4Short5Date6) {
			case 1:
				obj = session.get(classes, (Integer) id);
				break;
			case 2:
				obj = session.get(classes, (Byte) id);
				break;
			case 3:
				obj = session.get(classes, (String) id);
				break;
			case 4:
				obj = session.get(classes, (Long) id);
				break;
			case 5:
				obj = session.get(classes, (Short) id);
				break;
			case 6:
				obj = session.get(classes, (Date) id);
				break;
			}
		} catch (Exception e) {
			tx.rollback();
			logger.error(e);
		} finally {
			if (!tx.wasRolledBack())
				tx.commit();
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
					logger.error("Ouch ! Error occurred while closing session: " + e);
				}
			}
		}
		return obj;
	}

	/**
	 * Loads every row of the mapped class with an unrestricted Criteria query, or returns null on
	 * failure.
	 */
	public static List GetObjList(Class classes) {
		Session session = null;
		Transaction tx = null;

		if (classes == null)
			return null;

		try {
			session = DBSession.getSession();
			tx = session.beginTransaction();

			Criteria crit = session.createCriteria(classes);
			List list = crit.list();
			return list;

		} catch (Exception e) {
			tx.rollback();
			logger.error(e);
		} finally {
			if (!tx.wasRolledBack())
				tx.commit();
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
					logger.error("Ouch ! Error occurred while closing session: " + e);
				}
			}
		}
		return null;
	}



	public static void main(String[] args) {
	}

}
