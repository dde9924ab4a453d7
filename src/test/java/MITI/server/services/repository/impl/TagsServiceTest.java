/*
 * Drives the repository service's tag calls against the database named by REPOSITORY_DB_URL, with
 * one scenario per test. Before each test the database is emptied, and a folder, a glossary with
 * one version, and that version's model entity, term and code are built through one start. The
 * calls under test then go to the repository of a second start. The sessions SYSTEM, ANN and BOB
 * make the calls. The helpers turn results into sorted lists or name-keyed maps for whole-value
 * assertions, and anything that must persist is read back through a further fresh start, which
 * sees only what reached the database.
 */
package MITI.server.services.repository.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static MITI.server.services.repository.impl.TestRepository.SYSTEM;

import MITI.server.services.Services;
import MITI.server.services.authentication.Authentication;
import MITI.server.services.authorization.Grantee;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.filters.Page;
import MITI.server.services.common.ids.ContentIdentifier;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.Tag;
import MITI.server.services.common.tag.TagStatus;
import MITI.server.services.common.tag.global.GlobalTag;
import MITI.server.services.common.tag.global.Label;
import MITI.server.services.common.tag.global.SemanticType;
import MITI.server.services.common.tag.user.Comment;
import MITI.server.services.common.tag.user.Dashboard;
import MITI.server.services.common.tag.user.ShareableTag;
import MITI.server.services.common.tag.user.UserCollection;
import MITI.server.services.common.tag.user.UserTag;
import MITI.server.services.common.tag.user.Worksheet;
import MITI.server.services.repository.ContentTag;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.database.DbAttribute;
import MITI.server.services.repository.database.DbEntity;
import MITI.server.services.repository.database.DbType;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.tag.global.SemanticTypeCache;
import MITI.util.database.MIRDataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * User tags, comments, labels, worksheets, dashboards, semantic types, collections and content
 * tags, through the repository service as the start builds it. Ann (user 5) and Bob (user 6) may
 * read all and change nothing; Bob is known to the host, so what is shared with him stays shared.
 */
class TagsServiceTest
{
	/**
	 * Ann and Bob as objects of the root model; their object ids, 5 and 6, are the ones the
	 * sessions below carry, so a comment added through ANN has ANN_ID as its user.
	 */
	private static final ObjectIdentifier ANN_ID = new ObjectIdentifier(Repository.ROOT.getModelId(), 5);
	private static final ObjectIdentifier BOB_ID = new ObjectIdentifier(Repository.ROOT.getModelId(), 6);
	private static final SessionHandle ANN = new SessionHandle(5);
	private static final SessionHandle BOB = new SessionHandle(6);
	/**
	 * Worksheets and dashboards given this scope are the defaults and overviews, which are listed
	 * apart from the plain ones.
	 */
	private static final Worksheet.Scope HOME = new Worksheet.Scope("home");

	/**
	 * The repository of the second start in the setup; every test calls on it unless it starts
	 * another.
	 */
	private RepositoryImpl repository;
	// A folder (an object of the root model), and a glossary whose version's model holds a term of
	// a business type and a code of none.
	private ObjectIdentifier folder, glossary, version, model, term, code;

	@BeforeEach
	void startOnAGlossary() throws Exception
	{
		// Starting on an emptied database gives each test the schema and nothing left from earlier
		// tests.
		RepositoryImpl first = TestRepository.startEmpty();
		// One empty attribute array serves every create call below, and none of them sets
		// attributes.
		AttributeValue[] none = new AttributeValue[0];
		folder = first.create(SYSTEM, (short) 2, "folder", none, Repository.ROOT);
		// The glossary sits inside the folder, which sits under ROOT, so the glossary's objects
		// belong to a content reachable from the root.
		glossary = first.create(SYSTEM, (short) 199, "glossary", none, folder);
		// The entities are created in this version, and later calls pass it as the context for
		// counts and listings.
		version = first.createVersion(SYSTEM, glossary, "v1", none);
		model = first.createEntity(SYSTEM, version, new DbEntity("model", new DbType(1, 9)), new DbAttribute[0], null);
		DbType business = new DbType(5, null);
		// Setting business type 7 on this type marks term as a business object; code below gets a
		// DbType without one.
		business.setBusinessType(7);
		term = first.createEntity(SYSTEM, version, new DbEntity("term", business), new DbAttribute[0], null);
		code = first.createEntity(SYSTEM, version, new DbEntity("code", new DbType(6, null)), new DbAttribute[0], null);
		// The jobs run on a second start, which reads the models back from the database.
		Services services = TestRepository.services();
		// Bob is registered through the second start's authorization service before the repository
		// is taken from it.
		services.getAuthorization().addGrantee(new Grantee(BOB_ID, "Bob", 0));
		repository = (RepositoryImpl) services.getRepository();
	}

	/**
	 * Maps each item to a string and sorts the strings, so assertions compare against an
	 * alphabetical List.of whatever order a listing returns; duplicates are kept.
	 */
	private static <T> List<String> sorted(Collection<T> items, Function<T, String> name)
	{
		return items.stream().map(name).sorted().toList();
	}

	private static List<String> texts(Collection<? extends UserTag> tags)
	{
		return sorted(tags, UserTag::getText);
	}

	private static List<String> names(Collection<? extends ShareableTag> tags)
	{
		return sorted(tags, ShareableTag::getName);
	}

	private static List<String> labels(Collection<Label> labels)
	{
		return sorted(labels, Label::getName);
	}

	/**
	 * The same for arrays, which the entity listings return.
	 */
	private static List<String> entities(Entity[] entities)
	{
		return sorted(Arrays.asList(entities), Entity::getName);
	}

	/**
	 * Rekeys a map from global tag to value by tag name in a TreeMap, which then equals a Map.of
	 * with the same entries; two tags with one name would keep only the last value seen.
	 */
	private static <T extends GlobalTag, V> Map<String, V> byName(Map<T, V> map)
	{
		TreeMap<String, V> names = new TreeMap<String, V>();
		map.forEach((tag, value) -> names.put(tag.getName(), value));
		return names;
	}

	private List<String> contentTags() throws Exception
	{
		// Lists the glossary's content tags as "type:id:status" strings, for example "-3:", then
		// the label id, then ":PROPOSED" after a label is proposed on term.
		return sorted(repository.listContentTags(SYSTEM, glossary), t -> t.getTagType() + ":" + t.getTagId() + ":" + t.getStatus());
	}

	/**
	 * Sets the name, scope and grantees on the given worksheet or dashboard and returns the same
	 * instance; with no grantees the shared list is empty, and a null scope makes a plain one
	 * rather than a default or an overview.
	 */
	private static <T extends Worksheet> T shareable(T tag, String name, Worksheet.Scope scope, ObjectIdentifier... grantees)
	{
		tag.setName(name);
		tag.setScope(scope);
		tag.setSharedWithGranteeIds(Arrays.asList(grantees));
		return tag;
	}

	@Test
	void userTagsAreListedCountedAndOnlyTheirOwnersEditOrRemoveThem() throws Exception
	{
		// SYSTEM's tag of type -7, which Ann later tries to edit and remove.
		UserTag endorsement = repository.addUserTag(SYSTEM, folder, -7, "endorsed");
		// Ann's own tags, of types -9 and -4.
		UserTag certification = repository.addUserTag(ANN, folder, -9, "certified");
		UserTag comment = repository.addUserTag(ANN, folder, -4, "noted");
		// With no page and no types, all three are listed; the cast picks the int varargs overload
		// when passing null.
		assertEquals(List.of("certified", "endorsed", "noted"), texts(repository.listUserTags(SYSTEM, folder, null, (int[]) null)));
		assertEquals(List.of("noted"), texts(repository.listUserTags(SYSTEM, folder, new Page(2, 2, 0), (int[]) null)));
		assertEquals(List.of("endorsed"), texts(repository.listUserTags(SYSTEM, folder, null, -7)));
		// Counts across several types add up: one -7 tag and one -9 tag make 2, and the -4 tag is
		// not counted.
		assertEquals(2, repository.countUserTags(SYSTEM, folder, -7, -9));
		// Tagged is asked per session user: Ann made the -9 tag, and SYSTEM made none of that
		// type.
		assertTrue(repository.isUserTagged(ANN, folder, -9));
		assertFalse(repository.isUserTagged(SYSTEM, folder, -9));
		assertEquals("endorsed", repository.getUserTag(SYSTEM, folder, endorsement.getId(), -7).getText());
		// An unknown id gives null rather than an exception.
		assertNull(repository.getUserTag(SYSTEM, folder, 99, -7));

		// Ann's edit of SYSTEM's tag is ignored without error, while her edit of her own tag is
		// kept.
		repository.editUserTag(ANN, folder, endorsement.getId(), -7, "changed");
		repository.editUserTag(ANN, folder, comment.getId(), -4, "edited");
		// Likewise, her removal of her own -9 tag takes effect, and her removal of SYSTEM's -7 tag
		// does not.
		repository.removeUserTag(ANN, folder, certification.getId(), -9);
		repository.removeUserTag(ANN, folder, endorsement.getId(), -7);
		// Read through a new start, so this checks what the database holds: "edited" replaced
		// "noted", "endorsed" survived, and "certified" is gone.
		assertEquals(List.of("edited", "endorsed"), texts(TestRepository.start().listUserTags(SYSTEM, folder, null, (int[]) null)));

		// Tags on the objects of a content are counted by user and context, and listed by content.
		repository.addComment(ANN, term, "on term", 0);
		// Both comments lie in the glossary's version, so Ann's -4 count is 2 in that context; the
		// folder's tag, also of type -4, is left out there and also with no context.
		repository.addComment(ANN, code, "on code", 0);
		assertEquals(2, repository.countAllUserTags(SYSTEM, ANN_ID, -4, version));
		assertEquals(2, repository.countAllUserTags(SYSTEM, ANN_ID, -4, null));
		// Listing by content gives the comments on the glossary's objects, not the folder's tag.
		assertEquals(List.of("on code", "on term"), texts(repository.listUserTags(SYSTEM, List.of(glossary))));

		// A tag handed over whole (as a restore does) is added once.
		Worksheet restored = shareable(new Worksheet(0), "restored", null);
		// The tag is built whole, with id 0 and its user set, and handed to addUserTag as it is.
		restored.setUserId(ANN_ID);
		int id = repository.addUserTag(SYSTEM, restored).getId();
		// Adding the same object again returns the id of the first add, and only one "restored" is
		// listed.
		assertEquals(id, repository.addUserTag(SYSTEM, restored).getId());
		assertEquals(List.of("restored"), names(repository.listWorksheets(ANN)));
	}

	@Test
	void commentsAreTheirAuthorsAndAreListedByModel() throws Exception
	{
		// SYSTEM's comment, with 0 as the named author.
		Comment first = repository.addComment(SYSTEM, folder, "first", 0);
		// Ann cannot manage the folder, so the author she names is replaced by herself.
		Comment second = repository.addComment(ANN, folder, "second", 9);
		assertEquals(ANN_ID, second.getUserId());
		assertEquals(List.of("first", "second"), texts(Arrays.asList(repository.getComments(SYSTEM, folder))));

		// Ann edits her own comment.
		repository.editComment(ANN, folder, second.getId(), "edited");
		// Her delete of SYSTEM's comment leaves it in place, as the next assertion shows.
		repository.deleteComment(ANN, first.getId(), folder);
		assertEquals(List.of("edited", "first"), texts(Arrays.asList(repository.getComments(ANN, folder))));
		// Deleting her own comment does take effect.
		repository.deleteComment(ANN, second.getId(), folder);
		assertEquals(List.of("first"), texts(Arrays.asList(repository.getComments(ANN, folder))));

		// Comments on term and code, which are objects of the version's model.
		repository.addComment(ANN, term, "on term", 0);
		repository.addComment(ANN, code, "on code", 0);
		// The technical listing, with the model entity as context, holds both commented objects.
		assertEquals(List.of("code", "term"), sorted(Arrays.asList(repository.listCommentedTechnicalEntities(SYSTEM, model)), c -> c.getEntity().getName()));
		// Only the objects of a business type count as business entities.
		assertEquals(List.of("on term"), texts(Arrays.asList(repository.listCommentedBusinessEntities(SYSTEM, model))));
	}

	@Test
	void labelsAreCountedAndListedByContextAndDeletedFromTheirObjects() throws Exception
	{
		Label gold = repository.createLabel(SYSTEM, "gold");
		// Creating a label that already exists returns the existing one, with the same id, rather
		// than failing.
		assertEquals(gold.getId(), repository.createLabel(SYSTEM, "gold").getId());
		// Only SYSTEM may create a label directly; Ann is refused.
		assertThrows(AuthorizationException.class, () -> repository.createLabel(ANN, "tin"));
		// Any reader may label an object, and makes a missing label.
		for (ObjectIdentifier object : List.of(folder, term, code))
			repository.addLabel(ANN, "gold", object);
		// "silver" does not exist yet and is made by this call, so term now carries gold and
		// silver.
		repository.addLabel(ANN, "silver", term);
		assertEquals(List.of("gold"), labels(repository.getLabels(SYSTEM, folder)));
		assertEquals(List.of("gold", "silver"), labels(repository.getLabels(SYSTEM, term)));
		assertEquals(List.of("gold", "silver"), labels(repository.listLabels(ANN)));
		// The label is looked up by name and then by the id found, so both lookups are checked to
		// agree.
		assertEquals("silver", repository.getLabel(ANN, repository.getLabel(ANN, "silver").getId()).getName());

		// In the version's context gold counts 2, on term and code, and silver counts 1; the
		// folder's gold lies outside that model and is not counted.
		assertEquals(Map.of("gold", 2, "silver", 1), byName(repository.listTechnicalLabels(SYSTEM, version, true)));
		// Business counts leave out code, so gold counts 1 here.
		assertEquals(Map.of("gold", 1, "silver", 1), byName(repository.listBusinessLabels(SYSTEM, version)));
		assertEquals(List.of("code", "term"), entities(repository.listLabeledTechnicalEntities(SYSTEM, "gold", version, true)));
		assertEquals(List.of("term"), entities(repository.listLabeledBusinessEntities(SYSTEM, "gold", version, null)));
		// An unknown label name gives an empty result, not an error.
		assertEquals(List.of(), entities(repository.listLabeledTechnicalEntities(SYSTEM, "lead", version, true)));
		// no context: the labeled entities of every model, for an application administrator
		ObjectIdentifier other = repository.createVersion(SYSTEM, glossary, "v2", new AttributeValue[0]);
		repository.createEntity(SYSTEM, other, new DbEntity("model", new DbType(1, 9)), new DbAttribute[0], null);
		repository.addLabel(ANN, "gold", repository.createEntity(SYSTEM, other, new DbEntity("other", new DbType(6, null)), new DbAttribute[0], null));
		// With no context every model is covered: code, term and the new other.
		assertEquals(List.of("code", "other", "term"), entities(repository.listLabeledTechnicalEntities(SYSTEM, "gold", null, true)));
		// other has no business type, so the business listing still gives only term.
		assertEquals(List.of("term"), entities(repository.listLabeledBusinessEntities(SYSTEM, "gold", null, null)));
		// Ann may not list without a context.
		assertThrows(AuthorizationException.class, () -> repository.listLabeledTechnicalEntities(ANN, "gold", null, true));

		// Ann removes gold from term only, and deleting silver takes it off term as well.
		repository.removeLabel(ANN, "gold", term);
		repository.deleteLabel(SYSTEM, "silver", null);
		assertEquals(List.of(), labels(repository.getLabels(SYSTEM, term)));
		// After a new start only gold is left in the database.
		assertEquals(List.of("gold"), labels(TestRepository.start().listLabels(SYSTEM)));
	}

	@Test
	void worksheetsAreOwnedSharedScopedAndKept() throws Exception
	{
		// false makes a user worksheet owned by Ann; true makes a system one.
		Worksheet sales = repository.createWorksheet(ANN, shareable(new Worksheet(0), "sales", null), false);
		// A second "sales" from the same owner is refused by name.
		assertThrows(IllegalNameException.class, () -> repository.createWorksheet(ANN, shareable(new Worksheet(0), "sales", null), false));
		// Ann may not make a system worksheet.
		assertThrows(AuthorizationException.class, () -> repository.createWorksheet(ANN, shareable(new Worksheet(0), "all", null), true));
		repository.createWorksheet(ANN, shareable(new Worksheet(0), "mine", HOME), false);
		// Shared with Bob only; "private" below is shared with no one.
		Worksheet shared = repository.createWorksheet(SYSTEM, shareable(new Worksheet(0), "shared", null, BOB_ID), true);
		repository.createWorksheet(SYSTEM, shareable(new Worksheet(0), "private", null), true);
		repository.createWorksheet(SYSTEM, shareable(new Worksheet(0), "start", HOME), true);

		// Ann's plain list leaves out the scoped "mine", which is one of her defaults.
		assertEquals(List.of("sales"), names(repository.listWorksheets(ANN)));
		assertEquals(List.of("mine"), names(repository.listDefaultWorksheets(ANN, HOME)));
		// Bob counts Ann's one plain worksheet and her one default worksheet.
		assertEquals(List.of(1, 1), List.of(repository.countWorksheets(BOB, ANN_ID), repository.countDefaultWorksheets(BOB, ANN_ID)));
		// SYSTEM sees every system worksheet, while Bob sees only the one shared with him.
		assertEquals(List.of("private", "shared"), names(repository.listSystemWorksheets(SYSTEM)));
		assertEquals(List.of("shared"), names(repository.listSystemWorksheets(BOB)));
		assertEquals(List.of("shared"), names(repository.listPublicWorksheets(BOB, Authentication.SYSTEM_USER, null)));
		// A null scope lists system defaults of any scope, so "start" is found although its scope
		// is HOME.
		assertEquals(List.of("start"), names(repository.listSystemDefaultWorksheets(SYSTEM, null)));
		// "start" is not shared with Bob, so he gets none in HOME.
		assertEquals(List.of(), names(repository.listSystemDefaultWorksheets(BOB, HOME)));
		assertEquals(List.of(BOB_ID), repository.getWorksheet(BOB, shared.getId()).getSharedWithGranteeIds());
		// Ann's unshared worksheet comes back as null for Bob rather than as a refusal.
		assertNull(repository.getWorksheet(BOB, sales.getId()));

		repository.addFavoriteWorksheet(BOB, shared.getId());
		// Marking as favorite a worksheet he cannot see raises no error, but it is never listed.
		repository.addFavoriteWorksheet(BOB, sales.getId());
		assertEquals(List.of("shared"), names(repository.listFavoriteWorksheets(BOB)));
		repository.removeFavoriteWorksheet(BOB, shared.getId());
		assertEquals(List.of(), names(repository.listFavoriteWorksheets(BOB)));

		// The changes are made on the returned object and reach the database, as a read through a
		// new start shows.
		sales.setName("revenue");
		sales.setDescription("by month");
		repository.updateWorksheet(ANN, sales);
		Worksheet read = TestRepository.start().getWorksheet(ANN, sales.getId());
		assertEquals(List.of("revenue", "by month"), List.of(read.getName(), read.getDescription()));
		repository.deleteWorksheet(ANN, sales.getId());
		// After a delete, a new start finds none of Ann's worksheets.
		assertEquals(List.of(), names(TestRepository.start().listWorksheets(ANN)));
	}

	@Test
	void dashboardsAndOverviewsAreOwnedSharedAndKept() throws Exception
	{
		Dashboard sales = repository.createDashboard(ANN, shareable(new Dashboard(0), "sales", null), false);
		assertThrows(IllegalNameException.class, () -> repository.createDashboard(ANN, shareable(new Dashboard(0), "sales", null), false));
		repository.createDashboard(ANN, shareable(new Dashboard(0), "mine", HOME), false);
		Dashboard shared = repository.createDashboard(SYSTEM, shareable(new Dashboard(0), "shared", null, BOB_ID), true);
		repository.createDashboard(SYSTEM, shareable(new Dashboard(0), "private", null), true);
		// Unlike the worksheet "start", this overview is shared with Bob, so he gets it in HOME.
		repository.createDashboard(SYSTEM, shareable(new Dashboard(0), "start", HOME, BOB_ID), true);

		// Bob counts Ann's plain dashboard and her overview "mine".
		assertEquals(List.of(1, 1), List.of(repository.countDashboards(BOB, ANN_ID), repository.countOverviews(BOB, ANN_ID)));
		assertEquals(List.of("sales"), names(repository.listDashboards(ANN)));
		// With a null scope, Ann's one overview is listed.
		assertEquals(List.of("mine"), names(repository.listOverviews(ANN, null)));
		assertEquals(List.of("private", "shared"), names(repository.listSystemDashboards(SYSTEM)));
		// Unlike system worksheets, the full list of system dashboards is refused to Bob; the
		// applicable list gives him what is shared with him.
		assertThrows(AuthorizationException.class, () -> repository.listSystemDashboards(BOB));
		assertEquals(List.of("shared"), names(repository.listApplicableSystemDashboards(BOB)));
		assertEquals(List.of("shared"), names(repository.listPublicDashboards(BOB, Authentication.SYSTEM_USER, null)));
		assertEquals(List.of("start"), names(repository.listSystemOverviews(BOB, HOME)));
		// Ann's unshared dashboard comes back as null for Bob.
		assertNull(repository.getDashboard(BOB, sales.getId()));
		assertEquals("shared", repository.getDashboard(BOB, shared.getId()).getName());

		repository.addFavoriteDashboard(BOB, shared.getId());
		// As with worksheets, a favorite Bob cannot see is not listed.
		repository.addFavoriteDashboard(BOB, sales.getId());
		assertEquals(List.of("shared"), names(repository.listFavoriteDashboards(BOB)));
		repository.removeFavoriteDashboard(BOB, shared.getId());
		assertEquals(List.of(), names(repository.listFavoriteDashboards(BOB)));

		sales.setName("revenue");
		repository.updateDashboard(ANN, sales);
		// The rename is read back through a new start.
		assertEquals(List.of("revenue"), names(TestRepository.start().listDashboards(ANN)));
		repository.deleteDashboard(ANN, sales.getId());
		assertEquals(List.of(), names(TestRepository.start().listDashboards(ANN)));
	}

	/**
	 * The licence refuses the semantic type calls that change anything: the types are made as they
	 * would make them, through the cache, and tagged through tagObject and untagObject.
	 */
	@Test
	void semanticTypesBehindTheLicenceAreKeptTaggedExportedAndImported(@TempDir File dir) throws Exception
	{
		// The cache works on its own data source for the same database, beside the repository from
		// the setup, so its changes are read back by the later start.
		SemanticTypeCache cache = new SemanticTypeCache(new RepositoryDataSource(new MIRDataSource(System.getenv("REPOSITORY_DB_URL"))));
		// Each add returns the type with the id the database gave it.
		SemanticType email = cache.add(new SemanticType(0, "Email"));
		SemanticType phone = cache.add(new SemanticType(0, "Phone"));
		// A composite of the two types, which it refers to by name.
		SemanticType contact = new SemanticType(0, "Contact");
		contact.setDataType(SemanticType.DataType.COMPOSITE);
		contact.addCompositeType("Email");
		contact.addCompositeType("Phone");
		cache.add(contact);
		// Names are unique in the cache.
		assertThrows(IllegalNameException.class, () -> cache.add(new SemanticType(0, "Phone")));
		// As updateSemanticType and deleteSemanticType: a composite follows a rename and a delete.
		cache.update(new SemanticType(email.getId(), "Mail"));
		cache.delete(phone.getId());
		// Contact now lists only "Mail": the rename reached it, and the deleted "Phone" left it.
		assertEquals(List.of("Mail"), cache.get("Contact").getCompositeTypes());

		// A new start reads the types that the cache wrote.
		RepositoryImpl started = TestRepository.start();
		assertEquals(List.of("Contact", "Mail"), sorted(started.listSemanticTypes(ANN), SemanticType::getName));
		SemanticType mail = started.getSemanticType(ANN, "Mail");
		// Renaming kept the id.
		assertEquals(email.getId(), mail.getId());
		// Contact is looked up by name and then by id, so both getters are checked.
		SemanticType composite = started.getSemanticType(ANN, started.getSemanticType(ANN, "Contact").getId());
		assertEquals(List.of("Mail"), composite.getCompositeTypes());

		// As addSemanticType (approved), a proposal, rejectSemanticType and removeSemanticType.
		started.tagObject(SYSTEM, mail, term, TagStatus.APPROVED);
		started.tagObject(SYSTEM, composite, term, TagStatus.PROPOSED);
		// Approved and proposed tags both show, each with its status.
		assertEquals(Map.of("Contact", TagStatus.PROPOSED, "Mail", TagStatus.APPROVED), byName(started.getSemanticTypes(ANN, term)));
		// Rejecting the proposed tag removes it from the listing.
		started.tagObject(SYSTEM, composite, term, TagStatus.REJECTED);
		assertEquals(Map.of("Mail", TagStatus.APPROVED), byName(started.getSemanticTypes(ANN, term)));
		// Untagging removes the approved one, which leaves no types on term.
		started.untagObject(SYSTEM, mail, term);
		assertEquals(Map.of(), byName(started.getSemanticTypes(ANN, term)));

		File file = new File(dir, "types.xml");
		// Ann is refused the export.
		assertThrows(AuthorizationException.class, () -> started.exportSemanticTypes(ANN, file));
		started.exportSemanticTypes(SYSTEM, file);
		// This start empties the database, so the import restores the types; importing the same
		// file twice still gives each of the two types once.
		RepositoryImpl empty = TestRepository.startEmpty();
		empty.importSemanticTypes(SYSTEM, file);
		empty.importSemanticTypes(SYSTEM, file);
		assertEquals(List.of("Contact", "Mail"), sorted(TestRepository.start().listSemanticTypes(SYSTEM), SemanticType::getName));
	}

	@Test
	void collectionsHoldObjectsOfContentsAndAreShared() throws Exception
	{
		// Ann's collection, shared with Bob and carrying a description.
		UserCollection picks = repository.addCollection(ANN, "picks", "chosen", List.of(BOB_ID), null);
		// The same owner and the same name are refused.
		assertThrows(IllegalNameException.class, () -> repository.addCollection(ANN, "picks", "", null, null));
		UserCollection other = repository.addCollection(ANN, "other", "", null, null);
		assertEquals(List.of("other", "picks"), names(repository.listCollections(ANN)));

		// Both objects are added in one call.
		repository.addToCollection(ANN, picks.getId(), term, code);
		// Within the version, the collection gives the object identifiers themselves.
		assertEquals(List.of(term, code), repository.listCollection(ANN, version, picks.getId()).stream().sorted().toList());
		// With no context it gives content identifiers, one per object, and both are in the
		// glossary.
		assertEquals(List.of(glossary, glossary), repository.listCollection(ANN, picks.getId()).stream().map(ContentIdentifier::getContentId).toList());
		assertEquals(List.of("picks"), names(repository.getCollections(ANN, term)));
		repository.removeFromCollection(ANN, picks.getId(), term);
		// After the removal, only code is left.
		assertEquals(List.of(code), repository.listCollection(ANN, version, picks.getId()));

		// Bob finds picks among Ann's public collections because it is shared with him.
		assertEquals(List.of("picks"), names(repository.listPublicCollections(BOB, ANN_ID, null)));
		assertEquals("chosen", repository.getCollection(BOB, picks.getId()).getDescription());
		// other is not shared, so for Bob it is null and its listing is empty.
		assertNull(repository.getCollection(BOB, other.getId()));
		assertEquals(List.of(), repository.listCollection(BOB, other.getId()));
		repository.addFavoriteCollection(BOB, picks.getId());
		// A collection Bob cannot see is not listed among his favorites.
		repository.addFavoriteCollection(BOB, other.getId());
		assertEquals(List.of("picks"), names(repository.listFavoriteCollections(BOB)));
		repository.removeFavoriteCollection(BOB, picks.getId());
		assertEquals(List.of(), names(repository.listFavoriteCollections(BOB)));

		picks.setName("other");
		// Renaming to the name of Ann's other collection is refused, and a free name then passes.
		assertThrows(IllegalNameException.class, () -> repository.updateCollection(ANN, picks));
		picks.setName("best");
		repository.updateCollection(ANN, picks);
		// Clearing removes the objects but keeps the collection.
		repository.clearCollection(ANN, picks.getId());
		assertEquals(List.of(), repository.listCollection(ANN, version, picks.getId()));
		repository.deleteCollection(ANN, other.getId());
		// After a new start only the renamed "best" is left.
		assertEquals(List.of("best"), names(TestRepository.start().listCollections(ANN)));
	}

	@Test
	void contentTagsFollowTheStatusAndRootModelObjectsAreTaggedInTheirModelOnly() throws Exception
	{
		// Labels are passed as plain tags to tagObject.
		Tag gold = repository.createLabel(SYSTEM, "gold");
		Tag silver = repository.createLabel(SYSTEM, "silver");
		repository.tagObject(SYSTEM, gold, term, TagStatus.PROPOSED);
		// A rejection only changes a tag that is there.
		repository.tagObject(SYSTEM, silver, code, TagStatus.REJECTED);
		// Only gold on term is listed, with type -3 and the status it was proposed with; the
		// rejected silver never appears.
		assertEquals(List.of("-3:" + gold.getId() + ":PROPOSED"), contentTags());
		// Approving the same tag updates its status in place, so there is still one entry.
		repository.tagObject(SYSTEM, gold, term, TagStatus.APPROVED);
		assertEquals(List.of("-3:" + gold.getId() + ":APPROVED"), contentTags());
		// Untagging removes both the content tag and the label on term.
		repository.untagObject(SYSTEM, gold, term);
		assertEquals(List.of(), contentTags());
		assertEquals(List.of(), labels(repository.getLabels(SYSTEM, term)));

		// The folder is in the root model, outside any content, so the label shows on it but no
		// content tag is listed for it.
		repository.tagObject(SYSTEM, gold, folder, TagStatus.APPROVED);
		assertEquals(List.of("gold"), labels(repository.getLabels(SYSTEM, folder)));
		assertEquals(List.of(), repository.listContentTags(SYSTEM, folder).stream().map(ContentTag::getTagId).toList());
		repository.untagObject(SYSTEM, gold, folder);
		assertEquals(List.of(), labels(repository.getLabels(SYSTEM, folder)));
	}
}
