/*
 * Groups content items into sections by the value SectionOrganizer gives each one, keeping
 * sections in first-seen order and items in input order within them. createFlatRepresentation then
 * emits each section title followed by its items; items with values A, B, A give [A, item1, item3,
 * B, item2].
 */
package se.lanteno.dynapp.view;

import java.util.ArrayList;
import java.util.List;

import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;

class ListSectionSorter {
	private final List<ListSection> sections = new ArrayList<ListSection>();
	
	public ListSectionSorter(final SectionOrganizer organizer, final ContentList items) {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				final Content item = items.get(i);
				String sectionValue = organizer.getSectionValue(item);
				addItem(sectionValue, item);			
			}
		}
	}
	
	public List<Object> createFlatRepresentation() {
		final List<Object> objects = new ArrayList<Object>();
		for (final ListSection section : sections) {
			objects.add(section.getTitle());
			for (final Content entry : section.getItems()) {
				objects.add(entry);
			}
		}
		return objects;
	}

	public void addItem(final String sectionName, final Content item) {
		final ListSection list = getList(sectionName);
		list.add(item);
	}

	private ListSection getList(final String string) {
		// Linear search by title; an unseen title creates a new section appended at the end.
		for (final ListSection list : sections) {
			if (list.title.equals(string)) {
				return list;
			}
		}
		final ListSection newList = new ListSection(string);
		sections.add(newList);
		return newList;
	}
		
	private class ListSection {
		private final String title;
		private final List<Content> items;
		
		public ListSection(final String title) {
			this.title = title;
			this.items = new ArrayList<Content>();
		}
		
		public void add(final Content item) {
			items.add(item);
		}
		
		public List<Content> getItems() {
			return items;
		}

		public String getTitle() {
			return title;
		}
	}
}
