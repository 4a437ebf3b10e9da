/*
 * 号码归属地查询, the native side of com.chinamobile.icontacts.im.jni.Jni.
 *
 * initLoc reads four plain data files (UTF-8, one "digits<TAB>text" entry a line, "#" starts a
 * comment line):
 *   data.txt   leading digits of an 11-digit mobile number -> place
 *   data1.txt  fixed-line area code with its leading 0    -> place
 *   data2.txt  country calling code                        -> country or region
 *   data3.txt  leading digits of an 11-digit mobile number -> carrier
 * findLoc keeps the digits of a number (and a leading "+"), takes "+" or "00" as an international
 * prefix, drops "86" from it and looks the rest up by its longest matching prefix. A mobile number
 * that matches no segment gets its carrier. Unknown numbers give null.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SEGMENT 0
#define AREA 1
#define COUNTRY 2
#define CARRIER 3
#define MAX_KEY 15
#define MAX_DIGITS 31

typedef struct
{
	char key[MAX_KEY + 1];
	char *value;
} Entry;

typedef struct
{
	Entry *entries;
	size_t count;
} Table;

static Table tables[4];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int compareEntries(const void *a, const void *b)
{
	return strcmp(((const Entry *) a)->key, ((const Entry *) b)->key);
}

static void freeTable(Table *table)
{
	size_t i;
	for (i = 0; i < table->count; i++)
		free(table->entries[i].value);
	free(table->entries);
	table->entries = NULL;
	table->count = 0;
}

/* Reads one data file into table; a missing file leaves the table empty. */
static void loadTable(Table *table, const char *path)
{
	FILE *file = fopen(path, "r");
	char *line = NULL;
	size_t size = 0, capacity = 0;
	ssize_t length;

	if (file == NULL)
		return;
	while ((length = getline(&line, &size, file)) >= 0)
	{
		size_t k = 0;
		char *value;
		Entry *entry;

		while (length > 0 && strchr(" \t\r\n", line[length - 1]) != NULL)
			line[--length] = '\0';
		while (line[k] >= '0' && line[k] <= '9')
			k++;
		if (k == 0 || k > MAX_KEY || (line[k] != ' ' && line[k] != '\t'))
			continue;
		value = line + k;
		while (*value == ' ' || *value == '\t')
			value++;
		if (*value == '\0')
			continue;
		if (table->count == capacity)
		{
			Entry *grown;
			capacity = capacity ? capacity * 2 : 256;
			grown = realloc(table->entries, capacity * sizeof(Entry));
			if (grown == NULL)
				break;
			table->entries = grown;
		}
		entry = &table->entries[table->count];
		memcpy(entry->key, line, k);
		entry->key[k] = '\0';
		entry->value = strdup(value);
		if (entry->value != NULL)
			table->count++;
	}
	free(line);
	fclose(file);
	qsort(table->entries, table->count, sizeof(Entry), compareEntries);
}

/* The text of the longest key that number starts with, or NULL. */
static const char *lookup(const Table *table, const char *number)
{
	Entry probe;
	size_t length = strlen(number);

	if (length > MAX_KEY)
		length = MAX_KEY;
	for (; length > 0; length--)
	{
		const Entry *found;
		memcpy(probe.key, number, length);
		probe.key[length] = '\0';
		found = bsearch(&probe, table->entries, table->count, sizeof(Entry), compareEntries);
		if (found != NULL)
			return found->value;
	}
	return NULL;
}

/* Looks up a number without country code: 0 and area code, or an 11-digit mobile number. */
static const char *findNational(const char *number)
{
	const char *place;

	// 长途拨打的手机号前加了 0, e.g. 013912345678
	if (number[0] == '0' && number[1] == '1' && number[2] >= '3')
		number++;
	if (number[0] == '0')
		return lookup(&tables[AREA], number);
	if (number[0] != '1' || strlen(number) != 11)
		return NULL;
	place = lookup(&tables[SEGMENT], number);
	return place != NULL ? place : lookup(&tables[CARRIER], number);
}

JNIEXPORT void JNICALL Java_com_chinamobile_icontacts_im_jni_Jni_initLoc(JNIEnv *env, jclass clazz,
		jstring filename1, jstring filename2, jstring filename3, jstring filename4)
{
	jstring names[4] = { filename1, filename2, filename3, filename4 };
	int i;

	pthread_mutex_lock(&lock);
	for (i = 0; i < 4; i++)
	{
		const char *path;
		freeTable(&tables[i]);
		if (names[i] == NULL)
			continue;
		path = (*env)->GetStringUTFChars(env, names[i], NULL);
		if (path == NULL)
			continue;
		loadTable(&tables[i], path);
		(*env)->ReleaseStringUTFChars(env, names[i], path);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_chinamobile_icontacts_im_jni_Jni_findLoc(JNIEnv *env, jclass clazz,
		jstring phone)
{
	char digits[MAX_DIGITS + 2];
	char *number = digits + 1;
	const char *text, *place;
	const char *c;
	int international = 0;
	size_t n = 0;
	jstring result = NULL;

	if (phone == NULL)
		return NULL;
	text = (*env)->GetStringUTFChars(env, phone, NULL);
	if (text == NULL)
		return NULL;
	// 只留数字, 如 "+86 139-1234-5678" -> "8613912345678"
	for (c = text; *c != '\0' && n < MAX_DIGITS; c++)
	{
		if (*c >= '0' && *c <= '9')
			number[n++] = *c;
		else if (*c == '+' && n == 0)
			international = 1;
	}
	number[n] = '\0';
	(*env)->ReleaseStringUTFChars(env, phone, text);
	if (n == 0)
		return NULL;

	if (!international && number[0] == '0' && number[1] == '0')
	{
		international = 1;
		number += 2;
	}

	pthread_mutex_lock(&lock);
	if (international && strncmp(number, "86", 2) != 0)
		place = lookup(&tables[COUNTRY], number);
	else
	{
		if (international)
		{
			number += 2;
			// +86 后的固话号码不带 0, e.g. +86 10 12345678
			if (number[0] != '0' && !(number[0] == '1' && strlen(number) == 11))
				*--number = '0';
		}
		place = findNational(number);
	}
	if (place != NULL)
		result = (*env)->NewStringUTF(env, place);
	pthread_mutex_unlock(&lock);
	return result;
}
