package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * The DICOM repositories (PACS) of a server, each enabled or not for searching. The server sends
 * the names; the copy kept per server also carries the user's choice:
 * <pre>
 * &lt;RepositoryList&gt;&lt;Repository enabled="false"&gt;PACS1&lt;/Repository&gt;&lt;Repository&gt;PACS2&lt;/Repository&gt;&lt;/RepositoryList&gt;
 * </pre>
 * A repository without the enabled attribute is enabled.
 */
public class RepositoryList {

	/**
	 * Separates the enabled repositories in the DicomRepository query parameter.
	 */
	private static final String SEPARATOR = "|";

	private List<Repository> repositories = new ArrayList<Repository>();

	public RepositoryList() {
	}

	public static void configureXStream(XStream xstream) {
		xstream.alias("RepositoryList", RepositoryList.class);
		xstream.addImplicitCollection(RepositoryList.class, "repositories", "Repository", Repository.class);
		xstream.useAttributeFor(Repository.class, "enabled");
		xstream.registerConverter(new ToAttributedValueConverter(Repository.class, xstream.getMapper(),
				xstream.getReflectionProvider(), xstream.getConverterLookup(), "name"));
	}

	/**
	 * XStream leaves the list null when a document has no Repository element.
	 */
	private Object readResolve() {
		if (repositories == null) {
			repositories = new ArrayList<Repository>();
		}
		return this;
	}

	public List<Repository> list() {
		return repositories;
	}

	public int countEnabled() {
		int count = 0;
		for (Repository repository : repositories) {
			if (repository.isEnabled()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The names of the enabled repositories, joined by "|".
	 */
	public String dicomParameterValue() {
		StringBuilder value = new StringBuilder();
		for (Repository repository : repositories) {
			if (repository.isEnabled()) {
				if (value.length() > 0) {
					value.append(SEPARATOR);
				}
				value.append(repository.getName());
			}
		}
		return value.toString();
	}

	/**
	 * This list, the user's, with the server's repositories it does not hold yet added as
	 * enabled; the user's choices are kept.
	 */
	public RepositoryList merge(RepositoryList serverList) {
		RepositoryList merged = new RepositoryList();
		merged.repositories.addAll(repositories);
		for (Repository serverRepository : serverList.repositories) {
			if (find(serverRepository.getName()) == null) {
				merged.repositories.add(new Repository(serverRepository.getName()));
			}
		}
		return merged;
	}

	private Repository find(String name) {
		for (Repository repository : repositories) {
			if (repository.getName().equals(name)) {
				return repository;
			}
		}
		return null;
	}

	public static class Repository {
		private String name;
		/**
		 * null, as when the attribute is absent, counts as enabled.
		 */
		private Boolean enabled;

		Repository() {
			// for XStream, which fills in the fields
		}

		Repository(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public boolean isEnabled() {
			return enabled == null || enabled;
		}
	}
}
